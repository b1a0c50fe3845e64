// Stand-in for the longevitysoft plist library's PListXMLParser (android-plist-parser, not
// available here). parse hands the reading to dd-plist (com.dd.plist.PropertyListParser) and gives
// the result to the handler set beforehand. Unreadable input throws IOException; a document
// dd-plist cannot parse (or an empty one), or a missing handler, throws IllegalStateException.
package com.longevitysoft.android.xml.plist;

import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.IOException;
import java.io.InputStream;

public class PListXMLParser {
    private PListXMLHandler handler;

    public PListXMLHandler getHandler() {
        return handler;
    }

    public void setHandler(PListXMLHandler handler) {
        this.handler = handler;
    }

    public void parse(InputStream inputStream) throws IOException {
        if (handler == null) {
            throw new IllegalStateException("no PListXMLHandler set before parse");
        }
        if (inputStream == null) {
            throw new IOException("no plist input stream");
        }
        NSObject root;
        try {
            // dd-plist also reads binary and ASCII plists, so input that the XML-only library
            // would reject may parse here.
            root = PropertyListParser.parse(inputStream);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("cannot parse plist: " + e.getMessage(), e);
        }
        if (root == null) {
            throw new IllegalStateException("cannot parse plist: no property list in the input");
        }
        handler.handle(root);
    }
}

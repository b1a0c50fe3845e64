// Stand-in for the longevitysoft plist library's PListXMLHandler (android-plist-parser, not
// available here). Receives the document PListXMLParser read with dd-plist and holds it as
// domain objects: dictionaries become Dict, arrays and sets Array, and every other value a domain
// String of its text (numbers and booleans as written, data as Base64).
package com.longevitysoft.android.xml.plist;

import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSSet;
import com.dd.plist.NSString;
import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PList;
import com.longevitysoft.android.xml.plist.domain.PListObject;

import java.util.Map;

public class PListXMLHandler {
    private PList plist;

    /** The last document parsed with this handler, or null before any. */
    public PList getPlist() {
        return plist;
    }

    void handle(NSObject root) {
        plist = new PList(convert(root));
    }

    private static PListObject convert(NSObject object) {
        if (object == null) {
            return null;
        }
        if (object instanceof NSDictionary) {
            Dict dict = new Dict();
            for (Map.Entry<String, NSObject> entry : ((NSDictionary) object).entrySet()) {
                dict.put(entry.getKey(), convert(entry.getValue()));
            }
            return dict;
        }
        if (object instanceof NSArray || object instanceof NSSet) {
            NSObject[] elements = object instanceof NSArray
                    ? ((NSArray) object).getArray() : ((NSSet) object).allObjects();
            Array array = new Array();
            for (NSObject element : elements) {
                array.add(convert(element));
            }
            return array;
        }
        // Every non-container value becomes a String element here, where the library has its own
        // Integer, Real, True, False, Date and Data types.
        com.longevitysoft.android.xml.plist.domain.String text =
                new com.longevitysoft.android.xml.plist.domain.String();
        if (object instanceof NSString) {
            text.setValue(((NSString) object).getContent());
        } else if (object instanceof NSData) {
            text.setValue(((NSData) object).getBase64EncodedData());
        } else {
            text.setValue(object.toString());
        }
        return text;
    }
}

// Stand-in for the longevitysoft plist library's PList (android-plist-parser, not available
// here): a parsed plist document, holding its root element.
package com.longevitysoft.android.xml.plist.domain;

public class PList {
    private final PListObject rootElement;

    public PList(PListObject rootElement) {
        this.rootElement = rootElement;
    }

    public PListObject getRootElement() {
        return rootElement;
    }
}

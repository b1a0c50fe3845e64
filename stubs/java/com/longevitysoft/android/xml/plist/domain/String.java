// Stand-in for the longevitysoft plist library's String element (android-plist-parser, not
// available here): a plist scalar as text. Strings keep their text; numbers, booleans and dates
// become their text, data its Base64 text.
package com.longevitysoft.android.xml.plist.domain;

public class String extends PListObject {
    private java.lang.String value;

    public String() {
    }

    public java.lang.String getValue() {
        return value;
    }

    public void setValue(java.lang.String value) {
        this.value = value;
    }
}

// Stand-in for the longevitysoft plist library's Dict element (android-plist-parser, not
// available here): a plist dictionary. getConfiguration gives a key's text value, or null when
// the key is missing or holds an array or dict; getConfigurationWithDefault gives the default
// in those cases.
package com.longevitysoft.android.xml.plist.domain;

import java.util.LinkedHashMap;
import java.util.Map;

public class Dict extends PListObject {
    private final Map<java.lang.String, PListObject> entries = new LinkedHashMap<>();

    public void put(java.lang.String key, PListObject value) {
        entries.put(key, value);
    }

    public String getConfiguration(java.lang.String key) {
        PListObject value = entries.get(key);
        return value instanceof String ? (String) value : null;
    }

    public String getConfigurationWithDefault(java.lang.String key, String defaultValue) {
        String value = getConfiguration(key);
        return value != null ? value : defaultValue;
    }
}

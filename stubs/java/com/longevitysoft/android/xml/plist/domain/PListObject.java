// Stand-in for the longevitysoft plist library's PListObject (android-plist-parser, not available
// here): the common type of every element of a parsed plist (String, Array, Dict).
package com.longevitysoft.android.xml.plist.domain;

public abstract class PListObject {
}

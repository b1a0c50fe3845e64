// Stand-in for the longevitysoft plist library's Array element (android-plist-parser, not
// available here): a plist array, iterable over its elements in order.
package com.longevitysoft.android.xml.plist.domain;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Array extends PListObject implements Iterable<PListObject> {
    private final List<PListObject> elements = new ArrayList<>();

    public void add(PListObject element) {
        elements.add(element);
    }

    @Override
    public Iterator<PListObject> iterator() {
        return elements.iterator();
    }
}

/*
 * Holds a property list array's values in document order; get throws for an index outside 0 to
 * size minus one.
 */
package com.cynovik.plist.util;

import java.util.ArrayList;
import java.util.List;

public class PListArray extends PListObject {
    private final List<PListObject> mItems = new ArrayList<>();

    public int size() {
        return mItems.size();
    }

    public PListObject get(int index) {
        return mItems.get(index);
    }

    public void add(PListObject item) {
        mItems.add(item);
    }
}

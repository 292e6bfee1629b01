/*
 * Maps property list dict keys to their values in insertion order; storing a key again keeps its
 * first position but replaces its value. getConfiguration narrows the result to text values, while
 * getConfigurationObject returns arrays and dicts as well.
 */
package com.cynovik.plist.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class PListDict extends PListObject {
    private final Map<String, PListObject> mValues = new LinkedHashMap<>();

    /**
     * Returns null when the key is absent or holds an array or dict.
     */
    public PListString getConfiguration(String key) {
        PListObject value = mValues.get(key);
        return value instanceof PListString ? (PListString) value : null;
    }

    public PListObject getConfigurationObject(String key) {
        return mValues.get(key);
    }

    public boolean containsKey(String key) {
        return mValues.containsKey(key);
    }

    public void put(String key, PListObject value) {
        mValues.put(key, value);
    }
}

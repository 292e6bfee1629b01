package com.cynovik.plist.util;

/**
 * Any scalar of a property list (string, integer, real, date, data) as text; booleans read as
 * "true" or "false".
 */
public class PListString extends PListObject {
    private final String mValue;

    public PListString(String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }

    @Override
    public String toString() {
        return mValue;
    }
}

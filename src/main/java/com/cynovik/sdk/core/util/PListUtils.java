package com.cynovik.sdk.core.util;

import com.cynovik.plist.util.PListDict;
import com.cynovik.plist.util.PListString;

public final class PListUtils {

    private PListUtils() {
    }

    /**
     * Returns null when the key is absent or does not hold a scalar.
     */
    public static String getStringOrNull(PListDict dict, String key) {
        PListString value = dict.getConfiguration(key);
        return value != null ? value.getValue() : null;
    }

    public static boolean getBooleanWithDefault(PListDict dict, String key, boolean defaultValue) {
        String value = getStringOrNull(dict, key);
        return value != null ? Boolean.parseBoolean(value.trim()) : defaultValue;
    }

    /**
     * Falls back to the default when the value is absent or not a whole number.
     */
    public static int getIntWithDefault(PListDict dict, String key, int defaultValue) {
        String value = getStringOrNull(dict, key);
        try {
            return value != null ? Integer.parseInt(value.trim()) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}

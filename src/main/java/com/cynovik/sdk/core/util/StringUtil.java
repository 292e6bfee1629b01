package com.cynovik.sdk.core.util;

import org.apache.commons.lang3.StringUtils;

public final class StringUtil {

    private StringUtil() {
    }

    /**
     * Compares ignoring case; null sorts before any text.
     */
    public static int compareIgnoreCase(String a, String b) {
        return StringUtils.compareIgnoreCase(a, b);
    }
}

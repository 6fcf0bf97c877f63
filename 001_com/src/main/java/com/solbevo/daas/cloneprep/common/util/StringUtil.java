package com.solbevo.daas.cloneprep.common.util;

/**
 * String checks used when building provider requests.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * True for null, empty or whitespace-only text.
     */
    public static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }
}

/*
 * Internal checks that turn a false condition into an unchecked CPAssertException. Each check,
 * except fail, goes through that(boolean, String), so the exception type and how its message is
 * built live in one place.
 */
package com.solbevo.daas.cloneprep.common.util;

import com.solbevo.daas.cloneprep.common.CPAssertException;

/**
 * Internal assertions; a failed check throws CPAssertException.
 */
public final class Assert {

    private Assert() {
    }

    public static void that(boolean condition) {
        that(condition, "Assertion failed");
    }

    public static void that(boolean condition, String message) {
        if (!condition) {
            throw new CPAssertException(message);
        }
    }

    public static void notNull(Object object, String message) {
        that(object != null, message);
    }

    public static void notNullOrEmpty(String value, String message) {
        // An empty string fails just as null does, but whitespace-only text such as "  " passes,
        // unlike StringUtil.isBlank.
        that(value != null && !value.isEmpty(), message);
    }

    public static void fail(String message) {
        throw new CPAssertException(message);
    }
}

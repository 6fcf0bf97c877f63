package com.solbevo.vdi.provider.api.util;

/**
 * Helpers for the toString methods of the request and spec models.
 */
public final class StringHelper {

    private StringHelper() {
        // Utility class
    }

    /**
     * Appends {@code name=value} to a toString buffer. A null value is skipped, so only the fields
     * that are set show; primitives are always appended. Fields after the first are separated by
     * {@code ", "}.
     *
     * @param sb    the buffer, already holding the class name and the opening brace
     * @param name  the field name
     * @param value the field value, may be null
     */
    public static void appendField(StringBuilder sb, String name, Object value) {
        if (value == null) {
            return;
        }
        int len = sb.length();
        if (len > 0 && sb.charAt(len - 1) != '{') {
            sb.append(", ");
        }
        sb.append(name).append('=').append(value);
    }
}

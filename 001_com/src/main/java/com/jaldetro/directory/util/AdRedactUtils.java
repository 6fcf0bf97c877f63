package com.jaldetro.directory.util;

/**
 * Renders identifiers for logs with most digits hidden, so a log does not carry a usable ID but
 * lines about the same object can still be matched.
 */
public class AdRedactUtils {

    /** Number of trailing hex digits left visible. */
    static final int VISIBLE_DIGITS = 4;

    private AdRedactUtils() {
    }

    /**
     * Example: 0x1122334455667788 renders as "0x************7788".
     */
    public static String renderID(long id) {
        String hex = String.format("%016x", id);
        StringBuilder sb = new StringBuilder("0x");
        for (int i = 0; i < hex.length() - VISIBLE_DIGITS; i++) {
            sb.append('*');
        }
        return sb.append(hex.substring(hex.length() - VISIBLE_DIGITS)).toString();
    }
}

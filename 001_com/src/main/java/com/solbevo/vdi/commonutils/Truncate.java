package com.solbevo.vdi.commonutils;

import java.util.Collection;
import java.util.Iterator;

/**
 * Shortens user-supplied names before they go into logs and messages, so an overlong name
 * cannot flood them.
 */
public final class Truncate {

    /** Longest name rendered in full. */
    public static final int MAX_USER_NAME = 128;

    private Truncate() {
    }

    /**
     * @return the name, cut to {@link #MAX_USER_NAME} characters with "..." appended when longer
     */
    public static String truncateUserName(String userName) {
        if (userName == null || userName.length() <= MAX_USER_NAME) {
            return userName;
        }
        return userName.substring(0, MAX_USER_NAME) + "...";
    }

    /**
     * @return the names, each truncated, as "[a, b]"
     */
    public static String truncateUserNames(Collection<?> userNames) {
        if (userNames == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("[");
        for (Iterator<?> i = userNames.iterator(); i.hasNext();) {
            Object name = i.next();
            sb.append(truncateUserName(name == null ? null : name.toString()));
            if (i.hasNext()) {
                sb.append(", ");
            }
        }
        return sb.append(']').toString();
    }
}

package com.solbevo.vdi.commonutils;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts between comma-separated strings and lists.
 */
public final class RenderList {

    private RenderList() {
    }

    /**
     * Splits at commas, trimming each entry and dropping empty ones.
     *
     * @return the entries, or null when s is null
     */
    public static List<String> stringToList(String s) {
        if (s == null) {
            return null;
        }
        List<String> list = new ArrayList<>();
        for (String part : s.split(",")) {
            String p = part.trim();
            if (!p.isEmpty()) {
                list.add(p);
            }
        }
        return list;
    }

    /**
     * @return the entries of {@link #stringToList}, or null when s is null or has none
     */
    public static String[] stringToArray(String s) {
        List<String> list = stringToList(s);
        return list == null || list.isEmpty() ? null : list.toArray(new String[0]);
    }

    /**
     * @return the elements as strings, or null when the list is null or empty
     */
    public static String[] stringListToArray(List<?> list) {
        if (list == null || list.isEmpty()) {
            return null;
        }
        String[] out = new String[list.size()];
        for (int i = 0; i < out.length; i++) {
            Object o = list.get(i);
            out[i] = o == null ? null : o.toString();
        }
        return out;
    }

    /**
     * @return the elements joined with commas, or null when the list is null
     */
    public static String stringFromList(List<String> list) {
        return list == null ? null : String.join(",", list);
    }
}

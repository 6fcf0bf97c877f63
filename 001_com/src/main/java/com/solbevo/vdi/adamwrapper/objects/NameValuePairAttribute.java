package com.solbevo.vdi.adamwrapper.objects;

import java.util.LinkedHashMap;
import java.util.HashMap;

/**
 * Base of the values that pack several settings into one attribute value, as
 * "name1=value1;name2=value2". Values that may hold the separators are stored through
 * escapeSpecial, which writes '%', ';' and '=' as "%25", "%3B" and "%3D".
 */
public abstract class NameValuePairAttribute {

    protected static final char PAIR_SEPARATOR = ';';
    protected static final char NAME_VALUE_SEPARATOR = '=';

    /**
     * Splits the stored value into its pairs; a pair without '=' is skipped and a repeated name
     * keeps its last value. The values come back as stored (still escaped).
     *
     * @return the pairs in stored order, empty for null or empty text
     */
    protected HashMap<String, String> parseAttributeValue(String value) {
        HashMap<String, String> pairs = new LinkedHashMap<String, String>();
        if (value == null || value.isEmpty()) {
            return pairs;
        }
        for (String pair : value.split(String.valueOf(PAIR_SEPARATOR))) {
            int eq = pair.indexOf(NAME_VALUE_SEPARATOR);
            if (eq <= 0) {
                continue;
            }
            pairs.put(pair.substring(0, eq).trim(), pair.substring(eq + 1));
        }
        return pairs;
    }

    protected void appendNVP(StringBuilder sb, String name, String value) {
        if (sb.length() > 0) {
            sb.append(PAIR_SEPARATOR);
        }
        sb.append(name).append(NAME_VALUE_SEPARATOR).append(value == null ? "" : value);
    }

    protected void appendNVP(StringBuilder sb, String name, int value) {
        appendNVP(sb, name, Integer.toString(value));
    }

    protected void appendNVP(StringBuilder sb, String name, Integer value) {
        appendNVP(sb, name, value == null ? null : value.toString());
    }

    protected void appendNVP(StringBuilder sb, String name, boolean value) {
        appendNVP(sb, name, value ? "1" : "0");
    }

    /**
     * @return the text with the separators escaped, so it can stand as a value
     */
    protected static String escapeSpecial(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
            case '%':
                sb.append("%25");
                break;
            case PAIR_SEPARATOR:
                sb.append("%3B");
                break;
            case NAME_VALUE_SEPARATOR:
                sb.append("%3D");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Reverses escapeSpecial; text that was not escaped comes back unchanged.
     */
    protected static String unescapeSpecial(String value) {
        if (value == null || value.indexOf('%') < 0) {
            return value;
        }
        return value.replace("%3B", ";").replace("%3b", ";").replace("%3D", "=").replace("%3d", "=")
                .replace("%25", "%");
    }
}

package com.solbevo.vdi.commonutils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Renders secrets and identifiers for logs and messages without revealing them.
 */
public final class Redact {

    /** What a masked value is shown as. */
    public static final String MASK = "******";

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private Redact() {
    }

    /**
     * Renders an identifier (session id, capability id, ...) as a short digest: the same id gives
     * the same text, so log lines can be matched, but the id cannot be read back.
     */
    public static String renderID(String id) {
        if (id == null) {
            return "null";
        }
        if (id.isEmpty()) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(id.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder("ID#");
            for (int i = 0; i < 4; i++) {
                sb.append(HEX[(digest[i] >> 4) & 0xf]).append(HEX[digest[i] & 0xf]);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return MASK;
        }
    }

    /**
     * Renders a secret value: values of 8 or more characters keep their first and last two
     * characters, shorter ones are masked whole.
     */
    public static String render(String value) {
        if (value == null) {
            return "null";
        }
        if (value.length() < 8) {
            return MASK;
        }
        return value.substring(0, 2) + MASK + value.substring(value.length() - 2);
    }

    /**
     * Renders a map with the values of the given keys masked; keys match ignoring case.
     */
    public static String renderMap(Map<String, String> map, String... sensitiveKeys) {
        return renderMap(map, Arrays.asList(sensitiveKeys), null, false);
    }

    /**
     * Renders a map with the values of the sensitive keys masked.
     *
     * @param mask          what a masked value is shown as; null for {@link #MASK}
     * @param caseSensitive whether the keys match case-sensitively
     */
    public static String renderMap(Map<?, ?> map, Collection<String> sensitiveKeys, String mask, boolean caseSensitive) {
        if (map == null) {
            return "null";
        }
        String shown = mask == null ? MASK : mask;
        StringBuilder sb = new StringBuilder("{");
        for (Iterator<? extends Map.Entry<?, ?>> i = map.entrySet().iterator(); i.hasNext();) {
            Map.Entry<?, ?> e = i.next();
            String key = String.valueOf(e.getKey());
            sb.append(key).append('=');
            sb.append(isSensitive(key, sensitiveKeys, caseSensitive) && e.getValue() != null ? shown : e.getValue());
            if (i.hasNext()) {
                sb.append(", ");
            }
        }
        return sb.append('}').toString();
    }

    /**
     * Renders flat XML with the text of the given elements masked; names match ignoring case.
     */
    public static String renderFlatXml(String xml, String... sensitiveElements) {
        return renderFlatXml(xml, Arrays.asList(sensitiveElements), false);
    }

    /**
     * Renders flat XML ({@code <name>text</name>} elements) with the text of the sensitive
     * elements masked.
     */
    public static String renderFlatXml(String xml, List<String> sensitiveElements, boolean caseSensitive) {
        if (xml == null || sensitiveElements == null) {
            return xml;
        }
        String result = xml;
        for (String element : sensitiveElements) {
            if (element == null || element.isEmpty()) {
                continue;
            }
            String name = Pattern.quote(element);
            Pattern p = Pattern.compile("(<" + name + "(?:\\s[^>]*)?>)(.*?)(</" + name + "\\s*>)",
                    (caseSensitive ? 0 : Pattern.CASE_INSENSITIVE) | Pattern.DOTALL);
            Matcher m = p.matcher(result);
            result = m.replaceAll(mr -> Matcher.quoteReplacement(mr.group(1) + MASK + mr.group(3)));
        }
        return result;
    }

    private static boolean isSensitive(String key, Collection<String> sensitiveKeys, boolean caseSensitive) {
        if (sensitiveKeys == null) {
            return false;
        }
        for (String k : sensitiveKeys) {
            if (k != null && (caseSensitive ? k.equals(key) : k.equalsIgnoreCase(key))) {
                return true;
            }
        }
        return false;
    }
}

package com.solbevo.vdi.commonutils;

/**
 * String conversions.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * Parses hex digits (two per byte, either case) into bytes.
     *
     * @throws IllegalArgumentException for an odd length or a non-hex digit
     */
    public static byte[] parseHexBin(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("hex string needs an even length: " + hex.length());
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("not a hex digit at " + (2 * i) + ": " + hex);
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    /**
     * Makes text safe to place in XML: characters XML 1.0 does not allow are dropped and the
     * markup characters are escaped.
     */
    public static String xmlSanitizeString(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&apos;");
                    break;
                default:
                    if (c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF)
                            || (c >= 0xE000 && c <= 0xFFFD) || Character.isSurrogate(c)) {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }
}

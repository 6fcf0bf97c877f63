package com.solbevo.vdi.commonutils;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
 * Base64 (RFC 4648, standard alphabet) conversions. Decoding ignores line breaks and other
 * whitespace, as found in PEM text.
 */
public final class Base64 {

    private Base64() {
    }

    public static String encodeToString(byte[] data) {
        return data == null ? null : java.util.Base64.getEncoder().encodeToString(data);
    }

    /**
     * @return the UTF-8 bytes of text, Base64 encoded
     */
    public static String encode(String text) {
        return text == null ? null : encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @return the bytes of text in the given charset, Base64 encoded
     */
    public static String encode(String text, String charset) throws UnsupportedEncodingException {
        return text == null ? null : encodeToString(text.getBytes(charset));
    }

    /**
     * @throws IllegalArgumentException when the text is not Base64
     */
    public static byte[] decodeFromString(String encoded) {
        return encoded == null ? null : java.util.Base64.getMimeDecoder().decode(strip(encoded));
    }

    /**
     * @throws IllegalArgumentException when the data is not Base64
     */
    public static byte[] decode(byte[] encoded) {
        return encoded == null ? null : decodeFromString(new String(encoded, StandardCharsets.US_ASCII));
    }

    /**
     * @return the decoded bytes read as UTF-8 text
     * @throws IllegalArgumentException when the text is not Base64
     */
    public static String decode(String encoded) {
        byte[] bytes = decodeFromString(encoded);
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * @return the decoded bytes read as text in the given charset
     * @throws IllegalArgumentException when the text is not Base64
     */
    public static String decode(String encoded, String charset) throws UnsupportedEncodingException {
        byte[] bytes = decodeFromString(encoded);
        return bytes == null ? null : new String(bytes, charset);
    }

    private static String strip(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!Character.isWhitespace(c)) {
                sb.append(c);
            }
        }
        String stripped = sb.toString();
        for (int i = 0; i < stripped.length(); i++) {
            char c = stripped.charAt(i);
            if (!(Character.isLetterOrDigit(c) && c < 128) && c != '+' && c != '/' && c != '=') {
                throw new IllegalArgumentException("Illegal base64 character " + c);
            }
        }
        return stripped;
    }
}

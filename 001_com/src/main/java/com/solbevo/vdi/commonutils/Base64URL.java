package com.solbevo.vdi.commonutils;

import java.nio.charset.StandardCharsets;

/**
 * Base64url (RFC 4648 section 5) without padding, as JSON web tokens use it.
 */
public final class Base64URL {

    private Base64URL() {
    }

    public static String encode(byte[] data) {
        return data == null ? null : java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    /**
     * @return the UTF-8 bytes of text, encoded
     */
    public static String encode(String text) {
        return text == null ? null : encode(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @return the decoded bytes read as UTF-8 text; padding is optional
     * @throws IllegalArgumentException when the text is not base64url
     */
    public static String decode(String encoded) {
        return encoded == null ? null
                : new String(java.util.Base64.getUrlDecoder().decode(encoded.trim()), StandardCharsets.UTF_8);
    }
}

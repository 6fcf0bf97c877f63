package com.solbevo.daas.cloneprep.common.util;

import java.nio.charset.StandardCharsets;

/**
 * Base64 helpers. Decoding accepts the standard and the MIME alphabet (line breaks are ignored).
 */
public final class Base64 {

    private Base64() {
    }

    public static byte[] decodeFromString(String encoded) {
        if (encoded == null) {
            return null;
        }
        return java.util.Base64.getMimeDecoder().decode(encoded.getBytes(StandardCharsets.US_ASCII));
    }

    public static String encodeToString(byte[] data) {
        if (data == null) {
            return null;
        }
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}

/*
 * Stand-in for the com.theorem.radius3 RADIUS client library (outside library, not on Maven
 * Central): the shared-secret hiding of RFC 2865 section 5.2, as used for User-Password and for
 * passwords a server sends back in an attribute.
 */
package com.theorem.radius3;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public final class RADIUSEncrypt {

    private RADIUSEncrypt() {
    }

    /**
     * Reverses the hiding: p(i) = c(i) xor MD5(secret + c(i-1)), with c(0) the request
     * authenticator. The result keeps the zero padding of the last block.
     *
     * @throws RADIUSException when the data is not a whole number of 16-octet blocks
     */
    public static byte[] decrypt(byte[] encrypted, byte[] secret, byte[] authenticator) throws RADIUSException {
        if (encrypted == null || encrypted.length == 0 || encrypted.length % 16 != 0) {
            throw new RADIUSException("Hidden value must be a multiple of 16 octets");
        }
        byte[] plain = new byte[encrypted.length];
        byte[] previous = authenticator;
        for (int i = 0; i < encrypted.length; i += 16) {
            byte[] b = md5(secret, previous);
            for (int j = 0; j < 16; j++) {
                plain[i + j] = (byte) (encrypted[i + j] ^ b[j]);
            }
            previous = Arrays.copyOfRange(encrypted, i, i + 16);
        }
        return plain;
    }

    /**
     * Hides a value: zero-padded to a multiple of 16 octets, c(i) = p(i) xor MD5(secret + c(i-1)).
     */
    static byte[] encrypt(byte[] plain, byte[] secret, byte[] authenticator) {
        int length = Math.max(16, (plain.length + 15) / 16 * 16);
        byte[] out = Arrays.copyOf(plain, length);
        byte[] previous = authenticator;
        for (int i = 0; i < length; i += 16) {
            byte[] b = md5(secret, previous);
            for (int j = 0; j < 16; j++) {
                out[i + j] ^= b[j];
            }
            previous = Arrays.copyOfRange(out, i, i + 16);
        }
        return out;
    }

    static byte[] md5(byte[]... parts) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            for (byte[] p : parts) {
                md.update(p);
            }
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

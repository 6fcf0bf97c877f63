/*
 * Picks a digest algorithm for a private key from its size and builds the matching JCA signature
 * name. The selectSignatureAlgorithm method first calls selectDigestAlgorithm, then appends
 * "withECDSA" or "withRSA" to the digest name with its hyphen removed. Larger keys map to stronger
 * digests.
 */
package com.solbevo.vdi.agent.standalone.utility;

import java.security.PrivateKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;

public final class DigestAlgorithmUtils {
    private static final int RSA_SHA512_MIN_BITS = 4096;
    private static final int RSA_SHA384_MIN_BITS = 3072;
    private static final int EC_SHA512_MIN_BITS = 521;
    private static final int EC_SHA384_MIN_BITS = 384;

    private DigestAlgorithmUtils() {
    }

    public static String selectSignatureAlgorithm(PrivateKey privateKey) {
        String digestAlgorithm = selectDigestAlgorithm(privateKey);
        String keyAlgorithm = privateKey.getAlgorithm();
        if ("EC".equalsIgnoreCase(keyAlgorithm) || "ECDSA".equalsIgnoreCase(keyAlgorithm)) {
            // For example, a key on a 384-bit curve gives "SHA-384", which becomes
            // "SHA384withECDSA".
            return digestAlgorithm.replace("-", "") + "withECDSA";
        }
        if ("RSA".equalsIgnoreCase(keyAlgorithm)) {
            return digestAlgorithm.replace("-", "") + "withRSA";
        }
        throw new IllegalArgumentException("Unsupported private key algorithm: " + keyAlgorithm);
    }

    public static String selectDigestAlgorithm(PrivateKey privateKey) {
        if (privateKey == null) {
            throw new IllegalArgumentException("Private key is null");
        }
        if (privateKey instanceof ECKey) {
            // Uses the curve's field size: 256 gives SHA-256, 384 gives SHA-384, and 521 gives
            // SHA-512.
            int fieldSize = ((ECKey) privateKey).getParams().getCurve().getField().getFieldSize();
            if (fieldSize >= EC_SHA512_MIN_BITS) {
                return "SHA-512";
            }
            if (fieldSize >= EC_SHA384_MIN_BITS) {
                return "SHA-384";
            }
            return "SHA-256";
        }

        if (privateKey instanceof RSAKey) {
            // Uses the modulus length: 2048 gives SHA-256, 3072 gives SHA-384, and 4096 or more
            // gives SHA-512.
            int keySize = ((RSAKey) privateKey).getModulus().bitLength();
            if (keySize >= RSA_SHA512_MIN_BITS) {
                return "SHA-512";
            }
            if (keySize >= RSA_SHA384_MIN_BITS) {
                return "SHA-384";
            }
            return "SHA-256";
        }

        // A key that exposes neither ECKey nor RSAKey but names a supported algorithm gets
        // SHA-256, since its size cannot be read.
        String keyAlgorithm = privateKey.getAlgorithm();
        if ("EC".equalsIgnoreCase(keyAlgorithm) || "ECDSA".equalsIgnoreCase(keyAlgorithm) || "RSA".equalsIgnoreCase(keyAlgorithm)) {
            return "SHA-256";
        }
        throw new IllegalArgumentException("Unsupported private key algorithm: " + keyAlgorithm);
    }
}

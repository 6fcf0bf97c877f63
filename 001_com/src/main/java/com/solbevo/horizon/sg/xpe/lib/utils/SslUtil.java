package com.solbevo.horizon.sg.xpe.lib.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

/**
 * Certificate helpers for the Prism connection.
 */
public final class SslUtil {
    private SslUtil() {
    }

    /**
     * The digest of the DER-encoded certificate with the given algorithm ("SHA-1", "SHA-256"), as
     * upper-case hex pairs joined by ':' (e.g. "AB:01:...").
     */
    public static String getThumbprintFromCertificate(X509Certificate certificate, String algorithm)
            throws NoSuchAlgorithmException, CertificateEncodingException {
        byte[] digest = MessageDigest.getInstance(algorithm).digest(certificate.getEncoded());
        StringBuilder sb = new StringBuilder(digest.length * 3);
        for (byte b : digest) {
            if (sb.length() > 0) {
                sb.append(':');
            }
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }
}

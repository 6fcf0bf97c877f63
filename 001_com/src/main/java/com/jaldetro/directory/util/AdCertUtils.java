package com.jaldetro.directory.util;

import java.security.cert.X509Certificate;

/**
 * Certificate descriptions for logs.
 */
public class AdCertUtils {

    private AdCertUtils() {
    }

    /**
     * Subject, issuer, serial number and validity of the certificate.
     */
    public static String getCertificateSummary(X509Certificate cert) {
        if (cert == null) {
            return "null";
        }
        return String.format("subject=%s, issuer=%s, serial=%s, notBefore=%s, notAfter=%s",
                cert.getSubjectX500Principal(), cert.getIssuerX500Principal(),
                cert.getSerialNumber().toString(16), cert.getNotBefore(), cert.getNotAfter());
    }
}

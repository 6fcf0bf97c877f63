package com.solbevo.vdi.messagesecurity.swiftmq;

import java.util.Locale;

/**
 * Helpers for the certificates of message bus participants, whose subject is "CN=identity".
 */
public final class CertificateUtils {

    private static final String CN_PREFIX = "cn=";

    private CertificateUtils() {
    }

    /**
     * The identity named by a certificate subject: lower case, without a leading "cn=".
     *
     * @return the identity, or null for a null subject
     */
    public static String subjectToId(String subject) {
        if (subject == null) {
            return null;
        }
        String id = subject.toLowerCase(Locale.ROOT);
        return id.startsWith(CN_PREFIX) ? id.substring(CN_PREFIX.length()) : id;
    }
}

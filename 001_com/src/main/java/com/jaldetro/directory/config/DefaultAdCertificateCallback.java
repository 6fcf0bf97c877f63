package com.jaldetro.directory.config;

import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

/**
 * No extra certificates: only the CAs published in the directory are trusted.
 */
public class DefaultAdCertificateCallback implements AdCertificateCallback {

    @Override
    public List<X509Certificate> getTrustedCertificates() {
        return Collections.emptyList();
    }
}

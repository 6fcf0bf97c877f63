package com.jaldetro.directory.config;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Supplies CA certificates to trust for LDAPS in addition to those published in the directory.
 */
public interface AdCertificateCallback {

    List<X509Certificate> getTrustedCertificates();
}

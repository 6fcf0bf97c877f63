/*
 * Default TLS settings: the JDK's cipher suites, protocols TLSv1.3 then TLSv1.2, and the generic
 * TLS context name.
 */
package com.jaldetro.directory.config;

/**
 * TLS 1.2 and 1.3 with the JDK's cipher suites.
 */
public class DefaultAdSslConfigCallback implements AdSslConfigCallback {

    private static final String[] SECURE_PROTOCOLS = {"TLSv1.3", "TLSv1.2"};

    @Override
    public String[] getClientCipherSuites() {
        return null;
    }

    @Override
    public String[] getClientSecureProtocols() {
        // Returns a copy, so a caller that edits the array cannot change the shared constant.
        return SECURE_PROTOCOLS.clone();
    }

    @Override
    public String getClientPreferredProtocol() {
        return "TLS";
    }
}

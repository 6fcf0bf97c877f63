package com.jaldetro.directory.config;

/**
 * Supplies the TLS settings for LDAPS connections. A null value keeps the JDK default.
 */
public interface AdSslConfigCallback {

    String[] getClientCipherSuites();

    String[] getClientSecureProtocols();

    String getClientPreferredProtocol();
}

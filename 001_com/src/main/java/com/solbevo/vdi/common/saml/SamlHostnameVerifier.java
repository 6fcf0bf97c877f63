/*
 * Checks whether the server certificate matches the host name using Apache HttpClient's
 * DefaultHostnameVerifier. The result is returned unchanged; a mismatch only adds a warning naming
 * the host, so the TLS handshake still fails through the caller.
 */
package com.solbevo.vdi.common.saml;

import com.solbevo.vdi.logger.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;

/**
 * Checks that the certificate of a SAML authenticator's server names the host connected to.
 */
public class SamlHostnameVerifier implements HostnameVerifier {

    private static final Logger logger = Logger.getLogger(SamlHostnameVerifier.class);
    private final HostnameVerifier delegate = new DefaultHostnameVerifier();

    @Override
    public boolean verify(String hostname, SSLSession session) {
        boolean ok = delegate.verify(hostname, session);
        if (!ok) {
            logger.warn("Certificate of SAML server does not match host name " + hostname);
        }
        return ok;
    }
}

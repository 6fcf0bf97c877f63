/*
 * Lets a TLS connection accept a certificate chain when at least one of several X509 trust
 * managers accepts it. Each check asks the managers in list order and stops at the first that
 * passes, and the issuer list joins the issuers of every manager.
 */
package com.solbevo.vdi.agent.standalone.titan.mqtt;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts a certificate chain when any of its trust managers does, e.g. the system store or the
 * agent's own MQTT keystore.
 */
public class CombinedX509TrustManager implements X509TrustManager {
    private final List<X509TrustManager> managers;

    public CombinedX509TrustManager(List<X509TrustManager> managers) {
        // Copies the list, so adding or removing entries in the caller's list later does not
        // change which managers are asked.
        this.managers = new ArrayList<X509TrustManager>(managers);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        CertificateException last = null;
        for (X509TrustManager tm : managers) {
            try {
                tm.checkClientTrusted(chain, authType);
                return;
            } catch (CertificateException e) {
                last = e;
            }
        }
        // When two managers both reject, the second manager's exception is thrown. An empty list
        // throws the generic one.
        throw last != null ? last : new CertificateException("No trust manager");
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        CertificateException last = null;
        for (X509TrustManager tm : managers) {
            try {
                tm.checkServerTrusted(chain, authType);
                return;
            } catch (CertificateException e) {
                last = e;
            }
        }
        throw last != null ? last : new CertificateException("No trust manager");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        List<X509Certificate> all = new ArrayList<X509Certificate>();
        for (X509TrustManager tm : managers) {
            for (X509Certificate c : tm.getAcceptedIssuers()) {
                all.add(c);
            }
        }
        // Issuers are concatenated in manager order, so a certificate trusted by two managers
        // appears twice.
        return all.toArray(new X509Certificate[0]);
    }
}

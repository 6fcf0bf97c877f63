package com.solbevo.vdi.orchestratorj.keyvault;

import java.security.cert.X509Certificate;

/**
 * A trusted root certificate from the Windows store with its friendly name (alias), which may be
 * null.
 */
public class TrustedRootCertificateInfo {

    private final X509Certificate certificate;
    private final String alias;

    public TrustedRootCertificateInfo(final X509Certificate certificate, final String alias) {
        this.certificate = certificate;
        this.alias = alias;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public String getAlias() {
        return alias;
    }
}

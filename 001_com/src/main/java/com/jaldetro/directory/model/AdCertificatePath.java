package com.jaldetro.directory.model;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

/**
 * The certificate chain a server presented and, when the chain was validated, the trust anchor
 * it leads to.
 */
public class AdCertificatePath {

    private final List<X509Certificate> chain;
    private final X509Certificate trustAnchor;

    public AdCertificatePath(List<X509Certificate> chain, X509Certificate trustAnchor) {
        this.chain = chain;
        this.trustAnchor = trustAnchor;
    }

    /**
     * The time certificates are checked against.
     */
    public static Date getCurrentDate() {
        return new Date();
    }

    public List<X509Certificate> getChain() {
        return chain;
    }

    public X509Certificate getTrustAnchor() {
        return trustAnchor;
    }

    public boolean isTrusted() {
        return trustAnchor != null;
    }

    @Override
    public String toString() {
        return "AdCertificatePath [chainLength=" + (chain == null ? 0 : chain.size()) + ", trusted=" + isTrusted() + "]";
    }
}

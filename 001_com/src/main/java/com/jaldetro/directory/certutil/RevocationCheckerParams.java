/*
 * Chainable holder of the inputs RevocationChecker reads: the presented chain, the built path
 * result and the stapled OCSP responses. The chain and path result stay null until set, and the
 * path result must be set before validation.
 */
package com.jaldetro.directory.certutil;

import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

/**
 * The chain a server presented, the path built from it to a trust anchor, and any OCSP responses
 * the server stapled.
 */
public class RevocationCheckerParams {

    private X509Certificate[] chain;
    /**
     * Starts as an empty list rather than null, so RevocationChecker can call isEmpty without a
     * null check.
     */
    private List<byte[]> stapledOcspResponses = Collections.emptyList();
    private PKIXCertPathBuilderResult pathBuilderResult;

    public X509Certificate[] getChain() {
        return chain;
    }

    public RevocationCheckerParams setChain(X509Certificate[] chain) {
        this.chain = chain;
        return this;
    }

    public List<byte[]> getStapledOcspResponses() {
        return stapledOcspResponses;
    }

    public RevocationCheckerParams setStapledOcspResponses(List<byte[]> stapledOcspResponses) {
        // A null argument becomes an empty list, which keeps the getter from ever returning null.
        this.stapledOcspResponses = stapledOcspResponses == null ? Collections.emptyList() : stapledOcspResponses;
        return this;
    }

    public PKIXCertPathBuilderResult getPathBuilderResult() {
        return pathBuilderResult;
    }

    public RevocationCheckerParams setPathBuilderResult(PKIXCertPathBuilderResult pathBuilderResult) {
        this.pathBuilderResult = pathBuilderResult;
        return this;
    }
}

package com.solbevo.vdi.cs.client.model;

import java.util.Set;

/**
 * Body of the refresh-keys call: the issuer of this cluster's tokens and the certificates that
 * verify their signatures.
 */
public class JWTAuthenticatorRefreshKeysSpec {
    private String issuer;
    private Set<String> signVerificationCerts;

    public JWTAuthenticatorRefreshKeysSpec() {
    }

    public JWTAuthenticatorRefreshKeysSpec(String issuer, Set<String> signVerificationCerts) {
        this.issuer = issuer;
        this.signVerificationCerts = signVerificationCerts;
    }

    public String getIssuer() {
        return issuer;
    }

    public Set<String> getSignVerificationCerts() {
        return signVerificationCerts;
    }
}

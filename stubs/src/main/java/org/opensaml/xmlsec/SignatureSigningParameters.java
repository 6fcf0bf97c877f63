/*
 * Stand-in for OpenSAML 4 (not on Maven Central): how an outbound message is to be signed.
 */
package org.opensaml.xmlsec;

import org.opensaml.security.credential.Credential;

public class SignatureSigningParameters {

    private Credential signingCredential;
    private String signatureAlgorithm;
    private String signatureCanonicalizationAlgorithm;

    public Credential getSigningCredential() {
        return signingCredential;
    }

    public void setSigningCredential(Credential signingCredential) {
        this.signingCredential = signingCredential;
    }

    public String getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    public void setSignatureAlgorithm(String signatureAlgorithm) {
        this.signatureAlgorithm = signatureAlgorithm;
    }

    public String getSignatureCanonicalizationAlgorithm() {
        return signatureCanonicalizationAlgorithm;
    }

    public void setSignatureCanonicalizationAlgorithm(String algorithm) {
        this.signatureCanonicalizationAlgorithm = algorithm;
    }
}

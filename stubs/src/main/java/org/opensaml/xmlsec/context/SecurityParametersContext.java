/*
 * Stand-in for OpenSAML 4 (not on Maven Central): the security parameters of a message context.
 */
package org.opensaml.xmlsec.context;

import org.opensaml.messaging.context.BaseContext;
import org.opensaml.xmlsec.SignatureSigningParameters;

public class SecurityParametersContext extends BaseContext {

    private SignatureSigningParameters signatureSigningParameters;

    public SignatureSigningParameters getSignatureSigningParameters() {
        return signatureSigningParameters;
    }

    public void setSignatureSigningParameters(SignatureSigningParameters parameters) {
        this.signatureSigningParameters = parameters;
    }
}

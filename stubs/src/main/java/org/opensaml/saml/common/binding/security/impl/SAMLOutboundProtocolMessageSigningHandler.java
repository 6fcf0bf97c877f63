/*
 * Stand-in for OpenSAML 4 (not on Maven Central): signs the outbound SAML message with the
 * SignatureSigningParameters of its SecurityParametersContext (unsigned when there are none).
 */
package org.opensaml.saml.common.binding.security.impl;

import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.messaging.context.MessageContext;
import org.opensaml.messaging.handler.MessageHandler;
import org.opensaml.messaging.handler.MessageHandlerException;
import org.opensaml.saml.common.SignableSAMLObject;
import org.opensaml.xmlsec.SignatureSigningParameters;
import org.opensaml.xmlsec.context.SecurityParametersContext;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.support.Signer;

public class SAMLOutboundProtocolMessageSigningHandler implements MessageHandler {

    @Override
    public void invoke(MessageContext<?> messageContext) throws MessageHandlerException {
        SecurityParametersContext spc = messageContext.getSubcontext(SecurityParametersContext.class);
        SignatureSigningParameters params = spc == null ? null : spc.getSignatureSigningParameters();
        if (params == null || !(messageContext.getMessage() instanceof SignableSAMLObject message)) {
            return;
        }
        try {
            Signature signature = (Signature) XMLObjectSupport.buildXMLObject(Signature.DEFAULT_ELEMENT_NAME);
            // Only the credential, signature algorithm and canonicalization are copied, whereas
            // the library's signing also uses the parameters' KeyInfo generator and reference
            // digest algorithm.
            signature.setSigningCredential(params.getSigningCredential());
            signature.setSignatureAlgorithm(params.getSignatureAlgorithm());
            signature.setCanonicalizationAlgorithm(params.getSignatureCanonicalizationAlgorithm());
            message.setSignature(signature);
            XMLObjectSupport.marshall(message);
            Signer.signObject(signature);
        } catch (Exception e) {
            throw new MessageHandlerException("Could not sign outbound message: " + e.getMessage(), e);
        }
    }
}

/*
 * Stand-in for OpenSAML 4 (not on Maven Central): checks an unmarshalled (or signed) XML signature
 * against a credential's public key with the JDK's XML digital signature API.
 */
package org.opensaml.xmlsec.signature.support;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.opensaml.security.credential.Credential;
import org.opensaml.xmlsec.signature.Signature;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class SignatureValidator {

    private SignatureValidator() {
    }

    public static void validate(Signature signature, Credential credential) throws SignatureException {
        Element sigEl = signature.getDOM();
        if (sigEl == null) {
            throw new SignatureException("The signature has no DOM to check");
        }
        // Only a public key is taken here, unlike OpenSAML, which also checks signatures with a
        // credential's secret key.
        if (credential == null || credential.getPublicKey() == null) {
            throw new SignatureException("No public key to check the signature with");
        }
        try {
            DOMValidateContext ctx = new DOMValidateContext(credential.getPublicKey(), sigEl);
            ctx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.TRUE);
            registerIds(ctx, sigEl.getOwnerDocument().getDocumentElement());
            XMLSignature xs = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx);
            if (!xs.validate(ctx)) {
                throw new SignatureException("Signature did not validate against the credential's key");
            }
        } catch (SignatureException e) {
            throw e;
        } catch (Exception e) {
            throw new SignatureException("Signature could not be checked: " + e.getMessage(), e);
        }
    }

    private static void registerIds(DOMValidateContext ctx, Element el) {
        if (el.hasAttributeNS(null, "ID")) {
            ctx.setIdAttributeNS(el, null, "ID");
        }
        NodeList children = el.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node n = children.item(i);
            if (n instanceof Element e) {
                registerIds(ctx, e);
            }
        }
    }
}

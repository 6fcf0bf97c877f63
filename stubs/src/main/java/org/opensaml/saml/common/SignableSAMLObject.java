/*
 * Stand-in for OpenSAML 4 (not on Maven Central): a SAML object that can carry an enveloped signature over itself.
 */
package org.opensaml.saml.common;

import org.opensaml.xmlsec.signature.Signature;

public interface SignableSAMLObject extends SAMLObject {

    default Signature getSignature() {
        return xmlChild(Signature.class);
    }

    default void setSignature(Signature value) {
        xmlSetChild(Signature.class, value);
    }


    default boolean isSigned() {
        return getSignature() != null;
    }

    /**
     * @return the ID the signature's reference points at
     */
    default String getSignatureReferenceID() {
        return xmlAttribute("ID");
    }
}

/*
 * Stand-in for OpenSAML 4 (not on Maven Central): an XML signature over its parent object. A new
 * one is marshalled as a placeholder that Signer.signObject replaces with the computed ds:Signature.
 */
package org.opensaml.xmlsec.signature;

import javax.xml.namespace.QName;

import org.opensaml.core.xml.XMLObject;
import org.opensaml.security.credential.Credential;

public interface Signature extends XMLObject {

    QName DEFAULT_ELEMENT_NAME = new QName("http://www.w3.org/2000/09/xmldsig#", "Signature", "ds");

    default Credential getSigningCredential() {
        return (Credential) getXMLContent().getProperties().get("credential");
    }

    default void setSigningCredential(Credential credential) {
        getXMLContent().getProperties().put("credential", credential);
    }

    default String getSignatureAlgorithm() {
        return (String) getXMLContent().getProperties().get("signatureAlgorithm");
    }

    default void setSignatureAlgorithm(String algorithm) {
        getXMLContent().getProperties().put("signatureAlgorithm", algorithm);
    }

    default String getCanonicalizationAlgorithm() {
        return (String) getXMLContent().getProperties().get("c14nAlgorithm");
    }

    default void setCanonicalizationAlgorithm(String algorithm) {
        getXMLContent().getProperties().put("c14nAlgorithm", algorithm);
    }

    default KeyInfo getKeyInfo() {
        return xmlChild(KeyInfo.class);
    }
}

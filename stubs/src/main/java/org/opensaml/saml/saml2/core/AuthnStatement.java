/*
 * Stand-in for OpenSAML 4 (not on Maven Central): how and when the subject authenticated.
 */
package org.opensaml.saml.saml2.core;

import java.time.Instant;
import javax.xml.namespace.QName;

import org.opensaml.saml.common.SAMLObject;
import org.opensaml.saml.common.xml.SAMLConstants;

public interface AuthnStatement extends SAMLObject {

    QName DEFAULT_ELEMENT_NAME = new QName(SAMLConstants.SAML20_NS, "AuthnStatement", "saml2");

    default Instant getAuthnInstant() {
        return xmlInstant("AuthnInstant");
    }

    default void setAuthnInstant(Instant value) {
        xmlSetAttribute("AuthnInstant", value);
    }

    default String getSessionIndex() {
        return xmlAttribute("SessionIndex");
    }

    default void setSessionIndex(String value) {
        xmlSetAttribute("SessionIndex", value);
    }
}

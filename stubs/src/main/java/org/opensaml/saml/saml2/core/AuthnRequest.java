/*
 * Stand-in for OpenSAML 4 (not on Maven Central): a SAML 2.0 authentication request.
 */
package org.opensaml.saml.saml2.core;

import java.time.Instant;
import javax.xml.namespace.QName;

import org.opensaml.saml.common.SAMLVersion;
import org.opensaml.saml.common.SignableSAMLObject;
import org.opensaml.saml.common.xml.SAMLConstants;

public interface AuthnRequest extends SignableSAMLObject {

    QName DEFAULT_ELEMENT_NAME = new QName(SAMLConstants.SAML20P_NS, "AuthnRequest", "saml2p");

    default String getID() {
        return xmlAttribute("ID");
    }

    default void setID(String value) {
        xmlSetAttribute("ID", value);
    }

    default Instant getIssueInstant() {
        return xmlInstant("IssueInstant");
    }

    default void setIssueInstant(Instant value) {
        xmlSetAttribute("IssueInstant", value);
    }

    default String getDestination() {
        return xmlAttribute("Destination");
    }

    default void setDestination(String value) {
        xmlSetAttribute("Destination", value);
    }

    default Issuer getIssuer() {
        return xmlChild(Issuer.class);
    }

    default void setIssuer(Issuer value) {
        xmlSetChild(Issuer.class, value);
    }

    default String getAssertionConsumerServiceURL() {
        return xmlAttribute("AssertionConsumerServiceURL");
    }

    default void setAssertionConsumerServiceURL(String value) {
        xmlSetAttribute("AssertionConsumerServiceURL", value);
    }

    default String getProtocolBinding() {
        return xmlAttribute("ProtocolBinding");
    }

    default void setProtocolBinding(String value) {
        xmlSetAttribute("ProtocolBinding", value);
    }

    default NameIDPolicy getNameIDPolicy() {
        return xmlChild(NameIDPolicy.class);
    }

    default void setNameIDPolicy(NameIDPolicy value) {
        xmlSetChild(NameIDPolicy.class, value);
    }

    default SAMLVersion getVersion() {
        String v = xmlAttribute("Version");
        return v == null ? null : SAMLVersion.valueOf(v);
    }

    default void setVersion(SAMLVersion version) {
        xmlSetAttribute("Version", version);
    }

    default Boolean isForceAuthn() {
        return xmlBoolean("ForceAuthn");
    }

    default void setForceAuthn(Boolean forceAuthn) {
        xmlSetAttribute("ForceAuthn", forceAuthn);
    }
}

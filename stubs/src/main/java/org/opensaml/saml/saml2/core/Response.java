/*
 * Stand-in for OpenSAML 4 (not on Maven Central): a SAML 2.0 protocol response.
 */
package org.opensaml.saml.saml2.core;

import java.time.Instant;
import java.util.List;
import javax.xml.namespace.QName;

import org.opensaml.saml.common.SAMLVersion;
import org.opensaml.saml.common.SignableSAMLObject;
import org.opensaml.saml.common.xml.SAMLConstants;

public interface Response extends SignableSAMLObject {

    QName DEFAULT_ELEMENT_NAME = new QName(SAMLConstants.SAML20P_NS, "Response", "saml2p");

    default String getID() {
        return xmlAttribute("ID");
    }

    default void setID(String value) {
        xmlSetAttribute("ID", value);
    }

    default String getInResponseTo() {
        return xmlAttribute("InResponseTo");
    }

    default void setInResponseTo(String value) {
        xmlSetAttribute("InResponseTo", value);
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

    default Status getStatus() {
        return xmlChild(Status.class);
    }

    default void setStatus(Status value) {
        xmlSetChild(Status.class, value);
    }

    default List<Assertion> getAssertions() {
        return xmlChildren(Assertion.class);
    }

    default List<EncryptedAssertion> getEncryptedAssertions() {
        return xmlChildren(EncryptedAssertion.class);
    }

    default SAMLVersion getVersion() {
        String v = xmlAttribute("Version");
        return v == null ? null : SAMLVersion.valueOf(v);
    }

    default void setVersion(SAMLVersion version) {
        xmlSetAttribute("Version", version);
    }
}

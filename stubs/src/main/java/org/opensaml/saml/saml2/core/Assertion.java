/*
 * Stand-in for OpenSAML 4 (not on Maven Central): a SAML 2.0 assertion.
 */
package org.opensaml.saml.saml2.core;

import java.time.Instant;
import java.util.List;
import javax.xml.namespace.QName;

import org.opensaml.saml.common.SAMLVersion;
import org.opensaml.saml.common.SignableSAMLObject;
import org.opensaml.saml.common.xml.SAMLConstants;

public interface Assertion extends SignableSAMLObject {

    QName DEFAULT_ELEMENT_NAME = new QName(SAMLConstants.SAML20_NS, "Assertion", "saml2");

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

    default Issuer getIssuer() {
        return xmlChild(Issuer.class);
    }

    default void setIssuer(Issuer value) {
        xmlSetChild(Issuer.class, value);
    }

    default Subject getSubject() {
        return xmlChild(Subject.class);
    }

    default void setSubject(Subject value) {
        xmlSetChild(Subject.class, value);
    }

    default Conditions getConditions() {
        return xmlChild(Conditions.class);
    }

    default void setConditions(Conditions value) {
        xmlSetChild(Conditions.class, value);
    }

    default List<AttributeStatement> getAttributeStatements() {
        return xmlChildren(AttributeStatement.class);
    }

    default List<AuthnStatement> getAuthnStatements() {
        return xmlChildren(AuthnStatement.class);
    }

    default SAMLVersion getVersion() {
        String v = xmlAttribute("Version");
        return v == null ? null : SAMLVersion.valueOf(v);
    }

    default void setVersion(SAMLVersion version) {
        xmlSetAttribute("Version", version);
    }
}

/*
 * Stand-in for OpenSAML 4 (not on Maven Central): a request to resolve an artifact into its message.
 */
package org.opensaml.saml.saml2.core;

import java.time.Instant;
import javax.xml.namespace.QName;

import org.opensaml.saml.common.SAMLVersion;
import org.opensaml.saml.common.SignableSAMLObject;
import org.opensaml.saml.common.xml.SAMLConstants;

public interface ArtifactResolve extends SignableSAMLObject {

    QName DEFAULT_ELEMENT_NAME = new QName(SAMLConstants.SAML20P_NS, "ArtifactResolve", "saml2p");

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

    default Artifact getArtifact() {
        return xmlChild(Artifact.class);
    }

    default void setArtifact(Artifact value) {
        xmlSetChild(Artifact.class, value);
    }

    default SAMLVersion getVersion() {
        String v = xmlAttribute("Version");
        return v == null ? null : SAMLVersion.valueOf(v);
    }

    default void setVersion(SAMLVersion version) {
        xmlSetAttribute("Version", version);
    }
}

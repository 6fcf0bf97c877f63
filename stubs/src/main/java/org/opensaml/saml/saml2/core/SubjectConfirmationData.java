/*
 * Stand-in for OpenSAML 4 (not on Maven Central): the data that confirms a subject.
 */
package org.opensaml.saml.saml2.core;

import java.time.Instant;
import javax.xml.namespace.QName;

import org.opensaml.saml.common.SAMLObject;
import org.opensaml.saml.common.xml.SAMLConstants;

public interface SubjectConfirmationData extends SAMLObject {

    QName DEFAULT_ELEMENT_NAME = new QName(SAMLConstants.SAML20_NS, "SubjectConfirmationData", "saml2");

    default Instant getNotBefore() {
        return xmlInstant("NotBefore");
    }

    default void setNotBefore(Instant value) {
        xmlSetAttribute("NotBefore", value);
    }

    default Instant getNotOnOrAfter() {
        return xmlInstant("NotOnOrAfter");
    }

    default void setNotOnOrAfter(Instant value) {
        xmlSetAttribute("NotOnOrAfter", value);
    }

    default String getRecipient() {
        return xmlAttribute("Recipient");
    }

    default void setRecipient(String value) {
        xmlSetAttribute("Recipient", value);
    }

    default String getInResponseTo() {
        return xmlAttribute("InResponseTo");
    }

    default void setInResponseTo(String value) {
        xmlSetAttribute("InResponseTo", value);
    }

    default String getAddress() {
        return xmlAttribute("Address");
    }

    default void setAddress(String value) {
        xmlSetAttribute("Address", value);
    }
}

/*
 * Stand-in for OpenSAML 4 (not on Maven Central): the issuer of a SAML message or assertion.
 */
package org.opensaml.saml.saml2.core;

import javax.xml.namespace.QName;

import org.opensaml.saml.common.SAMLObject;
import org.opensaml.saml.common.xml.SAMLConstants;

public interface Issuer extends SAMLObject {

    QName DEFAULT_ELEMENT_NAME = new QName(SAMLConstants.SAML20_NS, "Issuer", "saml2");

    default String getValue() {
        return xmlText();
    }

    default void setValue(String value) {
        xmlSetText(value);
    }

    default String getFormat() {
        return xmlAttribute("Format");
    }

    default void setFormat(String value) {
        xmlSetAttribute("Format", value);
    }
}

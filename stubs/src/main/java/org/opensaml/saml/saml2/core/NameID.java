/*
 * Stand-in for OpenSAML 4 (not on Maven Central): the name identifier of a subject.
 */
package org.opensaml.saml.saml2.core;

import javax.xml.namespace.QName;

import org.opensaml.saml.common.SAMLObject;
import org.opensaml.saml.common.xml.SAMLConstants;

public interface NameID extends SAMLObject {

    QName DEFAULT_ELEMENT_NAME = new QName(SAMLConstants.SAML20_NS, "NameID", "saml2");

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

    default String getNameQualifier() {
        return xmlAttribute("NameQualifier");
    }

    default void setNameQualifier(String value) {
        xmlSetAttribute("NameQualifier", value);
    }

    default String getSPNameQualifier() {
        return xmlAttribute("SPNameQualifier");
    }

    default void setSPNameQualifier(String value) {
        xmlSetAttribute("SPNameQualifier", value);
    }
}

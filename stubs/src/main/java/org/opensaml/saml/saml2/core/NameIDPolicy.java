/*
 * Stand-in for OpenSAML 4 (not on Maven Central): the name identifier an authentication request asks for.
 */
package org.opensaml.saml.saml2.core;

import javax.xml.namespace.QName;

import org.opensaml.saml.common.SAMLObject;
import org.opensaml.saml.common.xml.SAMLConstants;

public interface NameIDPolicy extends SAMLObject {

    QName DEFAULT_ELEMENT_NAME = new QName(SAMLConstants.SAML20P_NS, "NameIDPolicy", "saml2p");

    default String getFormat() {
        return xmlAttribute("Format");
    }

    default void setFormat(String value) {
        xmlSetAttribute("Format", value);
    }


    default Boolean getAllowCreate() {
        return xmlBoolean("AllowCreate");
    }

    default void setAllowCreate(Boolean allowCreate) {
        xmlSetAttribute("AllowCreate", allowCreate);
    }
}

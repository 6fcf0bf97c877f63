/*
 * Stand-in for OpenSAML 4 (not on Maven Central): the code of a status.
 */
package org.opensaml.saml.saml2.core;

import javax.xml.namespace.QName;

import org.opensaml.saml.common.SAMLObject;
import org.opensaml.saml.common.xml.SAMLConstants;

public interface StatusCode extends SAMLObject {

    QName DEFAULT_ELEMENT_NAME = new QName(SAMLConstants.SAML20P_NS, "StatusCode", "saml2p");

    default String getValue() {
        return xmlAttribute("Value");
    }

    default void setValue(String value) {
        xmlSetAttribute("Value", value);
    }

    default StatusCode getStatusCode() {
        return xmlChild(StatusCode.class);
    }

    default void setStatusCode(StatusCode value) {
        xmlSetChild(StatusCode.class, value);
    }


    String SUCCESS = "urn:oasis:names:tc:SAML:2.0:status:Success";
    String REQUESTER = "urn:oasis:names:tc:SAML:2.0:status:Requester";
    String RESPONDER = "urn:oasis:names:tc:SAML:2.0:status:Responder";
}

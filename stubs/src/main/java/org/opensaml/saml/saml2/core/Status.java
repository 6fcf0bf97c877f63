/*
 * Stand-in for OpenSAML 4 (not on Maven Central): the status of a response.
 */
package org.opensaml.saml.saml2.core;

import javax.xml.namespace.QName;

import org.opensaml.saml.common.SAMLObject;
import org.opensaml.saml.common.xml.SAMLConstants;

public interface Status extends SAMLObject {

    QName DEFAULT_ELEMENT_NAME = new QName(SAMLConstants.SAML20P_NS, "Status", "saml2p");

    default StatusCode getStatusCode() {
        return xmlChild(StatusCode.class);
    }

    default void setStatusCode(StatusCode value) {
        xmlSetChild(StatusCode.class, value);
    }

    default StatusMessage getStatusMessage() {
        return xmlChild(StatusMessage.class);
    }

    default void setStatusMessage(StatusMessage value) {
        xmlSetChild(StatusMessage.class, value);
    }
}

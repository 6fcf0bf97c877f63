/*
 * Stand-in for OpenSAML 4 (not on Maven Central): the message of a status.
 */
package org.opensaml.saml.saml2.core;

import javax.xml.namespace.QName;

import org.opensaml.saml.common.SAMLObject;
import org.opensaml.saml.common.xml.SAMLConstants;

public interface StatusMessage extends SAMLObject {

    QName DEFAULT_ELEMENT_NAME = new QName(SAMLConstants.SAML20P_NS, "StatusMessage", "saml2p");

    default String getValue() {
        return xmlText();
    }

    default void setValue(String value) {
        xmlSetText(value);
    }
}

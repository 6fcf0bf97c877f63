/*
 * Stand-in for OpenSAML 4 (not on Maven Central): an audience an assertion is meant for.
 */
package org.opensaml.saml.saml2.core;

import javax.xml.namespace.QName;

import org.opensaml.saml.common.SAMLObject;
import org.opensaml.saml.common.xml.SAMLConstants;

public interface Audience extends SAMLObject {

    QName DEFAULT_ELEMENT_NAME = new QName(SAMLConstants.SAML20_NS, "Audience", "saml2");

    default String getURI() {
        return xmlText();
    }

    default void setURI(String value) {
        xmlSetText(value);
    }
}

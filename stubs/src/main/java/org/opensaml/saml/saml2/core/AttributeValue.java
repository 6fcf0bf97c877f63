/*
 * Stand-in for OpenSAML 4 (not on Maven Central): the element name of an attribute value (values are XSString or XSAny objects).
 */
package org.opensaml.saml.saml2.core;

import javax.xml.namespace.QName;

import org.opensaml.saml.common.SAMLObject;
import org.opensaml.saml.common.xml.SAMLConstants;

public interface AttributeValue extends SAMLObject {

    QName DEFAULT_ELEMENT_NAME = new QName(SAMLConstants.SAML20_NS, "AttributeValue", "saml2");
}

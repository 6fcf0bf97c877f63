/*
 * Stand-in for OpenSAML 4 (not on Maven Central): the attributes an assertion states.
 */
package org.opensaml.saml.saml2.core;

import java.util.List;
import javax.xml.namespace.QName;

import org.opensaml.saml.common.SAMLObject;
import org.opensaml.saml.common.xml.SAMLConstants;

public interface AttributeStatement extends SAMLObject {

    QName DEFAULT_ELEMENT_NAME = new QName(SAMLConstants.SAML20_NS, "AttributeStatement", "saml2");

    default List<Attribute> getAttributes() {
        return xmlChildren(Attribute.class);
    }

    default List<EncryptedAttribute> getEncryptedAttributes() {
        return xmlChildren(EncryptedAttribute.class);
    }
}

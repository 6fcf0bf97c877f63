/*
 * Stand-in for OpenSAML 4 (not on Maven Central): a named attribute with its values.
 */
package org.opensaml.saml.saml2.core;

import java.util.List;
import javax.xml.namespace.QName;

import org.opensaml.core.xml.XMLObject;
import org.opensaml.saml.common.SAMLObject;
import org.opensaml.saml.common.xml.SAMLConstants;

public interface Attribute extends SAMLObject {

    QName DEFAULT_ELEMENT_NAME = new QName(SAMLConstants.SAML20_NS, "Attribute", "saml2");

    default String getName() {
        return xmlAttribute("Name");
    }

    default void setName(String value) {
        xmlSetAttribute("Name", value);
    }

    default String getNameFormat() {
        return xmlAttribute("NameFormat");
    }

    default void setNameFormat(String value) {
        xmlSetAttribute("NameFormat", value);
    }

    default String getFriendlyName() {
        return xmlAttribute("FriendlyName");
    }

    default void setFriendlyName(String value) {
        xmlSetAttribute("FriendlyName", value);
    }

    default List<XMLObject> getAttributeValues() {
        return xmlChildren(XMLObject.class);
    }
}

/*
 * Stand-in for OpenSAML 4 (not on Maven Central): an element of any kind, e.g. an attribute value.
 */
package org.opensaml.core.xml.schema;

import java.util.List;

import org.opensaml.core.xml.XMLObject;

public interface XSAny extends XMLObject {

    default String getTextContent() {
        return xmlText();
    }

    default void setTextContent(String text) {
        xmlSetText(text);
    }

    default List<XMLObject> getUnknownXMLObjects() {
        return xmlChildren(XMLObject.class);
    }
}

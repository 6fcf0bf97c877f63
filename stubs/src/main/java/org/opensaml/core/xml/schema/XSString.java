/*
 * Stand-in for OpenSAML 4 (not on Maven Central): an element of schema type xs:string.
 */
package org.opensaml.core.xml.schema;

import javax.xml.namespace.QName;

import org.opensaml.core.xml.XMLObject;

public interface XSString extends XMLObject {

    QName TYPE_NAME = new QName("http://www.w3.org/2001/XMLSchema", "string", "xs");

    default String getValue() {
        return xmlText();
    }

    default void setValue(String value) {
        xmlSetText(value);
    }
}

/*
 * Stand-in for OpenSAML 4 (not on Maven Central): builds XML objects of one kind.
 */
package org.opensaml.core.xml;

import javax.xml.namespace.QName;

public interface XMLObjectBuilder<T extends XMLObject> {

    T buildObject(QName elementName);

    T buildObject(String namespaceURI, String localName, String namespacePrefix);

    /**
     * Builds an object whose element carries the given xsi:type.
     */
    T buildObject(QName elementName, QName schemaType);
}

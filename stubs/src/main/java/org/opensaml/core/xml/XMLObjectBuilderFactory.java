/*
 * Stand-in for OpenSAML 4 (not on Maven Central): hands out the builder for an element name.
 */
package org.opensaml.core.xml;

import javax.xml.namespace.QName;

import org.opensaml.core.xml.util.XMLObjectSupport;

public class XMLObjectBuilderFactory {

    /**
     * @return a builder of the type registered for the name (or type name); unknown names build XSAny
     */
    public XMLObjectBuilder<?> getBuilder(QName name) {
        return new XMLObjectBuilder<XMLObject>() {
            public XMLObject buildObject(QName elementName) {
                return XMLObjectSupport.create(XMLObjectSupport.typeFor(elementName, name), elementName);
            }

            public XMLObject buildObject(String namespaceURI, String localName, String namespacePrefix) {
                return buildObject(new QName(namespaceURI, localName, namespacePrefix));
            }

            public XMLObject buildObject(QName elementName, QName schemaType) {
                XMLObject o = XMLObjectSupport.create(XMLObjectSupport.typeFor(elementName, schemaType), elementName);
                if (schemaType != null) {
                    XMLObjectSupport.setSchemaType(o, schemaType);
                }
                return o;
            }
        };
    }
}

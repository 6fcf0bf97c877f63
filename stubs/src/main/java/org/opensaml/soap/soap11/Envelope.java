/*
 * Stand-in for OpenSAML 4 (not on Maven Central): a SOAP 1.1 envelope.
 */
package org.opensaml.soap.soap11;

import javax.xml.namespace.QName;

import org.opensaml.core.xml.XMLObject;

public interface Envelope extends XMLObject {

    QName DEFAULT_ELEMENT_NAME = new QName("http://schemas.xmlsoap.org/soap/envelope/", "Envelope", "soap11");

    default Body getBody() {
        return xmlChild(Body.class);
    }

    default void setBody(Body value) {
        xmlSetChild(Body.class, value);
    }
}

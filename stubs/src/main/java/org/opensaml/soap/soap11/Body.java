/*
 * Stand-in for OpenSAML 4 (not on Maven Central): the body of a SOAP 1.1 envelope.
 */
package org.opensaml.soap.soap11;

import java.util.List;
import javax.xml.namespace.QName;

import org.opensaml.core.xml.XMLObject;

public interface Body extends XMLObject {

    QName DEFAULT_ELEMENT_NAME = new QName("http://schemas.xmlsoap.org/soap/envelope/", "Body", "soap11");

    default List<XMLObject> getUnknownXMLObjects() {
        return xmlChildren(XMLObject.class);
    }
}

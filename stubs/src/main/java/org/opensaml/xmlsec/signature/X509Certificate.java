/*
 * Stand-in for OpenSAML 4 (not on Maven Central): a base64 DER certificate in key info.
 */
package org.opensaml.xmlsec.signature;

import javax.xml.namespace.QName;

import org.opensaml.core.xml.XMLObject;

public interface X509Certificate extends XMLObject {

    QName DEFAULT_ELEMENT_NAME = new QName("http://www.w3.org/2000/09/xmldsig#", "X509Certificate", "ds");

    default String getValue() {
        return xmlText();
    }

    default void setValue(String value) {
        xmlSetText(value);
    }
}

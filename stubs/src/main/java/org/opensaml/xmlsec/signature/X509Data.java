/*
 * Stand-in for OpenSAML 4 (not on Maven Central): the X.509 data of key info.
 */
package org.opensaml.xmlsec.signature;

import java.util.List;
import javax.xml.namespace.QName;

import org.opensaml.core.xml.XMLObject;

public interface X509Data extends XMLObject {

    QName DEFAULT_ELEMENT_NAME = new QName("http://www.w3.org/2000/09/xmldsig#", "X509Data", "ds");

    default List<X509Certificate> getX509Certificates() {
        return xmlChildren(X509Certificate.class);
    }
}

/*
 * Stand-in for OpenSAML 4 (not on Maven Central): the key information of a signature or key descriptor.
 */
package org.opensaml.xmlsec.signature;

import java.util.List;
import javax.xml.namespace.QName;

import org.opensaml.core.xml.XMLObject;

public interface KeyInfo extends XMLObject {

    QName DEFAULT_ELEMENT_NAME = new QName("http://www.w3.org/2000/09/xmldsig#", "KeyInfo", "ds");

    default List<X509Data> getX509Datas() {
        return xmlChildren(X509Data.class);
    }
}

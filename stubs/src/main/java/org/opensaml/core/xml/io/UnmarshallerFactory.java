/*
 * Stand-in for OpenSAML 4 (not on Maven Central): hands out unmarshallers.
 */
package org.opensaml.core.xml.io;

import javax.xml.namespace.QName;

import org.opensaml.core.xml.util.XMLObjectSupport;
import org.w3c.dom.Element;

public class UnmarshallerFactory {

    private static final Unmarshaller UNMARSHALLER = XMLObjectSupport::unmarshall;

    public Unmarshaller getUnmarshaller(Element element) {
        return UNMARSHALLER;
    }

    public Unmarshaller getUnmarshaller(QName name) {
        return UNMARSHALLER;
    }
}

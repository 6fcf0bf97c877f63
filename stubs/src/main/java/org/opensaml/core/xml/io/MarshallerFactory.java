/*
 * Stand-in for OpenSAML 4 (not on Maven Central): hands out marshallers.
 */
package org.opensaml.core.xml.io;

import javax.xml.namespace.QName;

import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MarshallerFactory {

    private static final Marshaller MARSHALLER = new Marshaller() {
        public Element marshall(XMLObject xmlObject) throws MarshallingException {
            return XMLObjectSupport.marshall(xmlObject);
        }

        public Element marshall(XMLObject xmlObject, Document document) throws MarshallingException {
            Element el = XMLObjectSupport.marshall(xmlObject, document, null);
            if (document.getDocumentElement() != null) {
                document.replaceChild(el, document.getDocumentElement());
            } else {
                document.appendChild(el);
            }
            return el;
        }
    };

    /**
     * Both overloads give the same shared marshaller for any object or name, registered or not;
     * OpenSAML looks up the marshaller registered for that name.
     */
    public Marshaller getMarshaller(XMLObject xmlObject) {
        return MARSHALLER;
    }

    public Marshaller getMarshaller(QName name) {
        return MARSHALLER;
    }
}

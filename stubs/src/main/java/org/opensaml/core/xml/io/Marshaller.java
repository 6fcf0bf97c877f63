/*
 * Stand-in for OpenSAML 4 (not on Maven Central): turns an XML object into DOM.
 */
package org.opensaml.core.xml.io;

import org.opensaml.core.xml.XMLObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public interface Marshaller {

    Element marshall(XMLObject xmlObject) throws MarshallingException;

    /**
     * Marshalls the object as the document element of the given document.
     */
    Element marshall(XMLObject xmlObject, Document document) throws MarshallingException;
}

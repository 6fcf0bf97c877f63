/*
 * Stand-in for OpenSAML 4 (not on Maven Central): turns DOM into an XML object.
 */
package org.opensaml.core.xml.io;

import org.opensaml.core.xml.XMLObject;
import org.w3c.dom.Element;

public interface Unmarshaller {

    XMLObject unmarshall(Element element) throws UnmarshallingException;
}

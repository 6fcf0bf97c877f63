/*
 * Stand-in for OpenSAML 4 (org.opensaml:opensaml-core, not on Maven Central): an XML object of the
 * object model. Every typed SAML interface of this stand-in extends it; their getters and setters
 * are default methods over the object's XMLObjectContent (attributes, child objects, text, DOM).
 */
package org.opensaml.core.xml;

import java.time.Instant;
import java.util.List;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;

public interface XMLObject {

    /**
     * @return the attributes, children, text and cached DOM of this object
     */
    XMLObjectContent getXMLContent();

    default QName getElementQName() {
        return getXMLContent().getName();
    }

    /**
     * @return the DOM this object was unmarshalled from or last marshalled to; null once changed
     */
    default Element getDOM() {
        return getXMLContent().getDom();
    }

    default XMLObject getParent() {
        return getXMLContent().getParent();
    }

    default void setParent(XMLObject parent) {
        getXMLContent().setParent(parent);
    }

    default boolean hasParent() {
        return getParent() != null;
    }

    default List<XMLObject> getOrderedChildren() {
        return java.util.Collections.unmodifiableList(getXMLContent().getChildren());
    }

    /**
     * Drops the cached DOM of this object and of its ancestors, so the next marshalling rebuilds it.
     */
    default void releaseDOM() {
        for (XMLObject o = this; o != null; o = o.getParent()) {
            o.getXMLContent().setDom(null);
        }
    }

    // ---- helpers the typed interfaces build on ----

    default String xmlAttribute(String localName) {
        return getXMLContent().getAttribute(localName);
    }

    default void xmlSetAttribute(String localName, Object value) {
        getXMLContent().setAttribute(localName, value == null ? null : value.toString());
        releaseDOM();
    }

    default Instant xmlInstant(String localName) {
        String v = xmlAttribute(localName);
        return v == null || v.isBlank() ? null : Instant.parse(v.trim());
    }

    default Boolean xmlBoolean(String localName) {
        String v = xmlAttribute(localName);
        return v == null ? null : Boolean.valueOf("true".equalsIgnoreCase(v.trim()) || "1".equals(v.trim()));
    }

    default Integer xmlInteger(String localName) {
        String v = xmlAttribute(localName);
        return v == null || v.isBlank() ? null : Integer.valueOf(v.trim());
    }

    default String xmlText() {
        return getXMLContent().getText();
    }

    default void xmlSetText(String text) {
        getXMLContent().setText(text);
        releaseDOM();
    }

    default <T extends XMLObject> T xmlChild(Class<T> type) {
        List<T> l = xmlChildren(type);
        return l.isEmpty() ? null : l.get(0);
    }

    /**
     * Replaces the children of the given type with the one given (none for null).
     */
    default <T extends XMLObject> void xmlSetChild(Class<T> type, T child) {
        List<T> l = xmlChildren(type);
        if (child == null) {
            l.clear();
        } else if (l.isEmpty()) {
            l.add(child);
        } else {
            while (l.size() > 1) {
                l.remove(1);
            }
            l.set(0, child);
        }
    }

    /**
     * @return a live view of the children of the given type; adding to it appends a child
     */
    default <T extends XMLObject> List<T> xmlChildren(Class<T> type) {
        return new XMLObjectContent.ChildList<T>(this, type);
    }
}

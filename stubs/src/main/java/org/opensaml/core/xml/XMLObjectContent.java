/*
 * Stand-in for OpenSAML 4 (not on Maven Central): the state behind an XMLObject of this stand-in,
 * its element name, attributes, namespace declarations, child objects, text and cached DOM.
 */
package org.opensaml.core.xml;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;

public final class XMLObjectContent {

    private final QName name;
    private final Map<QName, String> attributes = new LinkedHashMap<>();
    private final Map<String, String> namespaces = new LinkedHashMap<>();
    private final List<XMLObject> children = new ArrayList<>();
    private final Map<String, Object> properties = new HashMap<>();
    private String text;
    private Element dom;
    private XMLObject parent;

    public XMLObjectContent(QName name) {
        this.name = name;
    }

    public QName getName() {
        return name;
    }

    public Map<QName, String> getAttributes() {
        return attributes;
    }

    /** Namespace declarations (prefix to URI, "" for the default namespace) kept on the element. */
    public Map<String, String> getNamespaces() {
        return namespaces;
    }

    public List<XMLObject> getChildren() {
        return children;
    }

    /** Values of the object that are not XML, e.g. the credential a Signature signs with. */
    public Map<String, Object> getProperties() {
        return properties;
    }

    public String getAttribute(String localName) {
        return attributes.get(new QName(localName));
    }

    public void setAttribute(String localName, String value) {
        if (value == null) {
            attributes.remove(new QName(localName));
        } else {
            attributes.put(new QName(localName), value);
        }
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Element getDom() {
        return dom;
    }

    public void setDom(Element dom) {
        this.dom = dom;
    }

    public XMLObject getParent() {
        return parent;
    }

    public void setParent(XMLObject parent) {
        this.parent = parent;
    }

    /**
     * A live view of the children of one type. Adding appends the child (a Signature goes right
     * after the Issuer, where SAML wants it) and makes this object its parent.
     */
    static final class ChildList<T extends XMLObject> extends AbstractList<T> {
        private final XMLObject owner;
        private final Class<T> type;

        ChildList(XMLObject owner, Class<T> type) {
            this.owner = owner;
            this.type = type;
        }

        private List<XMLObject> all() {
            return owner.getXMLContent().getChildren();
        }

        private int indexOf(int i) {
            int n = -1;
            for (int k = 0; k < all().size(); k++) {
                if (type.isInstance(all().get(k)) && ++n == i) {
                    return k;
                }
            }
            throw new IndexOutOfBoundsException(i);
        }

        @Override
        public T get(int index) {
            return type.cast(all().get(indexOf(index)));
        }

        @Override
        public int size() {
            int n = 0;
            for (XMLObject o : all()) {
                if (type.isInstance(o)) {
                    n++;
                }
            }
            return n;
        }

        @Override
        public void add(int index, T element) {
            int at;
            if (index < size()) {
                at = indexOf(index);
            } else if ("Signature".equals(element.getElementQName().getLocalPart())) {
                at = 0;
                for (int k = 0; k < all().size(); k++) {
                    if ("Issuer".equals(all().get(k).getElementQName().getLocalPart())) {
                        at = k + 1;
                    }
                }
            } else {
                at = all().size();
            }
            all().add(at, element);
            element.setParent(owner);
            owner.releaseDOM();
        }

        @Override
        public T remove(int index) {
            T removed = type.cast(all().remove(indexOf(index)));
            removed.setParent(null);
            owner.releaseDOM();
            return removed;
        }

        @Override
        public T set(int index, T element) {
            T old = type.cast(all().set(indexOf(index), element));
            old.setParent(null);
            element.setParent(owner);
            owner.releaseDOM();
            return old;
        }
    }
}

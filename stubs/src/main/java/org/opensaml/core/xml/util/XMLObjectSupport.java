/*
 * Stand-in for OpenSAML 4 (not on Maven Central): building, marshalling (object to DOM),
 * unmarshalling (DOM to object), parsing and cloning of XML objects. Objects are dynamic proxies of
 * the registered typed interfaces; all state lives in their XMLObjectContent.
 */
package org.opensaml.core.xml.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.XMLObjectContent;
import org.opensaml.core.xml.io.MarshallingException;
import org.opensaml.core.xml.io.UnmarshallingException;
import org.opensaml.core.xml.schema.XSAny;
import org.opensaml.core.xml.schema.XSString;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public final class XMLObjectSupport {

    public static final String XSI_NS = XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI;
    public static final String XS_NS = XMLConstants.W3C_XML_SCHEMA_NS_URI;

    private static final Map<QName, Class<? extends XMLObject>> TYPES = new HashMap<>();

    static {
        org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport.registerDefaults();
    }

    private XMLObjectSupport() {
    }

    /**
     * Registers a typed interface under its DEFAULT_ELEMENT_NAME (and TYPE_NAME, if it has one).
     */
    public static synchronized void register(Class<? extends XMLObject> type) {
        for (String field : new String[] {"DEFAULT_ELEMENT_NAME", "TYPE_NAME"}) {
            try {
                QName q = (QName) type.getField(field).get(null);
                TYPES.putIfAbsent(new QName(q.getNamespaceURI(), q.getLocalPart()), type);
            } catch (NoSuchFieldException e) {
                // not every type has both names
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * @return the interface registered for the schema type or else the element name; XSAny if none
     */
    public static synchronized Class<? extends XMLObject> typeFor(QName elementName, QName schemaType) {
        Class<? extends XMLObject> t = null;
        if (schemaType != null) {
            t = TYPES.get(new QName(schemaType.getNamespaceURI(), schemaType.getLocalPart()));
        }
        if (t == null && elementName != null) {
            t = TYPES.get(new QName(elementName.getNamespaceURI(), elementName.getLocalPart()));
        }
        return t == null ? XSAny.class : t;
    }

    /**
     * Creates an empty object of the given interface for the element name.
     */
    public static <T extends XMLObject> T create(Class<T> type, QName elementName) {
        XMLObjectContent content = new XMLObjectContent(elementName);
        InvocationHandler h = new Handler(content, type);
        // Each object is a java.lang.reflect.Proxy that implements only the one interface, not an
        // instance of OpenSAML's implementation classes such as AssertionImpl.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, h));
    }

    /**
     * Builds an empty object registered for the element name.
     */
    public static XMLObject buildXMLObject(QName elementName) {
        return create(typeFor(elementName, null), elementName);
    }

    public static void setSchemaType(XMLObject o, QName schemaType) {
        XMLObjectContent c = o.getXMLContent();
        String prefix = schemaType.getPrefix().isEmpty() ? "xs" : schemaType.getPrefix();
        c.getNamespaces().put("xsi", XSI_NS);
        c.getNamespaces().put(prefix, schemaType.getNamespaceURI());
        c.getAttributes().put(new QName(XSI_NS, "type", "xsi"), prefix + ":" + schemaType.getLocalPart());
        o.releaseDOM();
    }

    private static final class Handler implements InvocationHandler {
        private final XMLObjectContent content;
        private final Class<?> type;

        Handler(XMLObjectContent content, Class<?> type) {
            this.content = content;
            this.type = type;
        }

        @Override
        public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
            if (m.getDeclaringClass() == Object.class) {
                switch (m.getName()) {
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                default:
                    String id = content.getAttribute("ID");
                    return type.getSimpleName() + (id != null ? "[ID=" + id + "]" : "[" + content.getName().getLocalPart() + "]");
                }
            }
            if ("getXMLContent".equals(m.getName()) && m.getParameterCount() == 0) {
                return content;
            }
            if (m.isDefault()) {
                return InvocationHandler.invokeDefault(proxy, m, args);
            }
            // Any abstract method of a typed interface throws here, while OpenSAML's
            // implementation classes implement every method of their interface.
            throw new UnsupportedOperationException(type.getName() + "." + m.getName() + " is not supported");
        }
    }

    // ---- parsing ----

    /**
     * @return a namespace-aware builder that refuses DOCTYPE declarations
     */
    public static DocumentBuilder newDocumentBuilder() {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setExpandEntityReferences(false);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            return f.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException("No XML parser", e);
        }
    }

    public static Document parse(InputStream in) throws UnmarshallingException {
        try {
            return newDocumentBuilder().parse(in);
        } catch (SAXException | IOException e) {
            // Parse errors come out as UnmarshallingException here; OpenSAML's
            // unmarshallFromInputStream throws XMLParserException for them.
            throw new UnmarshallingException("Could not parse XML: " + e.getMessage(), e);
        }
    }

    /**
     * Parses the stream and unmarshalls its document element.
     */
    public static XMLObject unmarshallFromInputStream(Object parserPool, InputStream in) throws UnmarshallingException {
        // The parserPool argument is ignored: each call parses with a new namespace-aware builder
        // that refuses DOCTYPE declarations, whereas OpenSAML parses with the ParserPool it is
        // given.
        return unmarshall(parse(in).getDocumentElement());
    }

    public static XMLObject unmarshallFromBytes(byte[] xml) throws UnmarshallingException {
        return unmarshallFromInputStream(null, new ByteArrayInputStream(xml));
    }

    // ---- unmarshalling ----

    /**
     * Builds the object tree of the element. The objects keep the element (and the element stays in
     * its document), so signatures over it can be checked.
     */
    public static XMLObject unmarshall(Element el) {
        QName name = qname(el);
        QName schemaType = null;
        String xsiType = el.getAttributeNS(XSI_NS, "type");
        if (xsiType != null && !xsiType.isEmpty()) {
            int colon = xsiType.indexOf(':');
            String prefix = colon < 0 ? null : xsiType.substring(0, colon);
            String ns = el.lookupNamespaceURI(prefix);
            schemaType = new QName(ns == null ? "" : ns, xsiType.substring(colon + 1));
        }
        XMLObject o = create(typeFor(name, schemaType), name);
        XMLObjectContent c = o.getXMLContent();
        NamedNodeMap attrs = el.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr a = (Attr) attrs.item(i);
            if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(a.getNamespaceURI())) {
                String p = "xmlns".equals(a.getName()) ? "" : a.getLocalName();
                c.getNamespaces().put(p, a.getValue());
                continue;
            }
            String ns = a.getNamespaceURI();
            String local = a.getLocalName() != null ? a.getLocalName() : a.getName();
            c.getAttributes().put(new QName(ns == null ? "" : ns, local, a.getPrefix() == null ? "" : a.getPrefix()), a.getValue());
            if (ns == null && "ID".equals(local)) {
                el.setIdAttributeNode(a, true);
            }
        }
        StringBuilder text = new StringBuilder();
        boolean elements = false;
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                elements = true;
                XMLObject child = unmarshall((Element) n);
                child.setParent(o);
                c.getChildren().add(child);
            } else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(n.getNodeValue());
            }
        }
        if (!elements || !text.toString().isBlank()) {
            c.setText(elements ? text.toString().trim() : text.toString());
        }
        if (!elements && text.length() == 0) {
            c.setText(null);
        }
        c.setDom(el);
        return o;
    }

    private static QName qname(Element el) {
        String ns = el.getNamespaceURI();
        String local = el.getLocalName() != null ? el.getLocalName() : el.getTagName();
        String prefix = el.getPrefix();
        return new QName(ns == null ? "" : ns, local, prefix == null ? "" : prefix);
    }

    // ---- marshalling ----

    /**
     * @return the object's DOM, built afresh in a new document where it has none
     */
    public static Element marshall(XMLObject o) throws MarshallingException {
        if (o.getDOM() != null) {
            return o.getDOM();
        }
        Document doc = newDocumentBuilder().newDocument();
        Element el = marshall(o, doc, null);
        doc.appendChild(el);
        return el;
    }

    /**
     * Builds (or adopts) the object's element in the given document.
     */
    public static Element marshall(XMLObject o, Document doc, Element parentEl) throws MarshallingException {
        XMLObjectContent c = o.getXMLContent();
        if (c.getDom() != null) {
            Element dom = c.getDom();
            rootNamespaces(dom);
            if (dom.getOwnerDocument() != doc) {
                Node adopted = doc.adoptNode(dom);
                if (adopted == null) {
                    throw new MarshallingException("Could not move the DOM of " + o + " to a new document");
                }
            } else if (dom.getParentNode() != null) {
                dom.getParentNode().removeChild(dom);
            }
            return dom;
        }
        QName name = c.getName();
        String prefix = name.getPrefix();
        String ns = name.getNamespaceURI();
        Element el = doc.createElementNS(ns.isEmpty() ? null : ns, prefix.isEmpty() ? name.getLocalPart() : prefix + ":" + name.getLocalPart());
        if (!ns.isEmpty() && (parentEl == null || !ns.equals(parentEl.lookupNamespaceURI(prefix.isEmpty() ? null : prefix)))) {
            declare(el, prefix, ns);
        }
        for (Map.Entry<String, String> d : c.getNamespaces().entrySet()) {
            if (!(d.getKey().equals(prefix) && d.getValue().equals(ns))) {
                declare(el, d.getKey(), d.getValue());
            }
        }
        for (Map.Entry<QName, String> a : c.getAttributes().entrySet()) {
            QName an = a.getKey();
            if (an.getNamespaceURI().isEmpty()) {
                el.setAttributeNS(null, an.getLocalPart(), a.getValue());
                if ("ID".equals(an.getLocalPart())) {
                    el.setIdAttributeNS(null, "ID", true);
                }
            } else {
                String ap = an.getPrefix().isEmpty() ? "ns" + Math.abs(an.getNamespaceURI().hashCode() % 1000) : an.getPrefix();
                if (!an.getNamespaceURI().equals(el.lookupNamespaceURI(ap)) && !c.getNamespaces().containsKey(ap)) {
                    declare(el, ap, an.getNamespaceURI());
                }
                el.setAttributeNS(an.getNamespaceURI(), ap + ":" + an.getLocalPart(), a.getValue());
            }
        }
        if (c.getText() != null) {
            el.appendChild(doc.createTextNode(c.getText()));
        }
        if (parentEl != null) {
            // Children look up their namespaces through the parent chain while being built.
            parentEl.appendChild(el);
        }
        for (XMLObject child : c.getChildren()) {
            Element ce = marshall(child, doc, el);
            if (ce.getParentNode() != el) {
                el.appendChild(ce);
            }
        }
        if (parentEl != null) {
            parentEl.removeChild(el);
        }
        c.setDom(el);
        return el;
    }

    /**
     * Copies the namespace declarations in scope from the element's ancestors onto the element, so
     * it keeps its meaning when moved.
     */
    public static void rootNamespaces(Element el) {
        for (Node n = el.getParentNode(); n instanceof Element; n = n.getParentNode()) {
            NamedNodeMap attrs = n.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) {
                Attr a = (Attr) attrs.item(i);
                if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(a.getNamespaceURI())
                        && !el.hasAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns".equals(a.getName()) ? "xmlns" : a.getLocalName())) {
                    el.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, a.getName(), a.getValue());
                }
            }
        }
    }

    private static void declare(Element el, String prefix, String ns) {
        el.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, prefix.isEmpty() ? "xmlns" : "xmlns:" + prefix, ns);
    }

    /**
     * @return a deep copy of the object, unmarshalled from a copy of its DOM
     */
    public static <T extends XMLObject> T cloneXMLObject(T o) throws MarshallingException {
        Element el = marshall(o);
        Document doc = newDocumentBuilder().newDocument();
        Element copy = (Element) doc.importNode(el, true);
        doc.appendChild(copy);
        @SuppressWarnings("unchecked")
        T clone = (T) unmarshall(copy);
        return clone;
    }

    /**
     * @return the text of an XSString or XSAny value, else the object's text
     */
    public static String textOf(XMLObject o) {
        if (o instanceof XSString s) {
            return s.getValue();
        }
        if (o instanceof XSAny a) {
            return a.getTextContent();
        }
        return o == null ? null : o.xmlText();
    }
}

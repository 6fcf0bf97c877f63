/*
 * Stand-in for OpenSAML 4 (not on Maven Central): the EncryptedKeys inside the EncryptedData's
 * ds:KeyInfo, then those beside it (as a SAML EncryptedAssertion may carry them).
 */
package org.opensaml.xmlsec.encryption.support;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class InlineEncryptedKeyResolver implements EncryptedKeyResolver {

    static final String XENC = "http://www.w3.org/2001/04/xmlenc#";

    @Override
    public List<Element> resolve(Element encryptedData) {
        List<Element> keys = new ArrayList<>();
        NodeList inner = encryptedData.getElementsByTagNameNS(XENC, "EncryptedKey");
        for (int i = 0; i < inner.getLength(); i++) {
            keys.add((Element) inner.item(i));
        }
        Node parent = encryptedData.getParentNode();
        if (parent != null) {
            for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element e && XENC.equals(e.getNamespaceURI()) && "EncryptedKey".equals(e.getLocalName())) {
                    keys.add(e);
                }
            }
        }
        return keys;
    }
}

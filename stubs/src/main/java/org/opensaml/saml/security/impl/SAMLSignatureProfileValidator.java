/*
 * Stand-in for OpenSAML 4 (not on Maven Central): checks that a signature follows the SAML
 * signature profile: one reference, to the ID of the signed object (which is unique in its
 * document), with only the enveloped-signature and exclusive canonicalization transforms.
 */
package org.opensaml.saml.security.impl;

import java.util.HashSet;
import java.util.Set;

import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.support.SignatureConstants;
import org.opensaml.xmlsec.signature.support.SignatureException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SAMLSignatureProfileValidator {

    private static final String DS = "http://www.w3.org/2000/09/xmldsig#";

    public void validate(Signature signature) throws SignatureException {
        Element sig = signature.getDOM();
        if (sig == null || !(sig.getParentNode() instanceof Element)) {
            throw new SignatureException("Signature has no signed parent element");
        }
        Element parent = (Element) sig.getParentNode();
        // The ID is always read from an unqualified ID attribute, whereas OpenSAML asks the signed
        // object for its reference ID.
        String id = parent.getAttributeNS(null, "ID");
        if (id == null || id.isEmpty()) {
            throw new SignatureException("Signed object has no ID");
        }
        // Counts Reference elements anywhere under the Signature, ds:Object content included;
        // OpenSAML counts only the references of SignedInfo.
        NodeList refs = sig.getElementsByTagNameNS(DS, "Reference");
        if (refs.getLength() != 1) {
            throw new SignatureException("Signature must have exactly one Reference, has " + refs.getLength());
        }
        Element ref = (Element) refs.item(0);
        if (!("#" + id).equals(ref.getAttribute("URI"))) {
            throw new SignatureException("Signature reference does not point at the signed object");
        }
        NodeList transforms = ref.getElementsByTagNameNS(DS, "Transform");
        for (int i = 0; i < transforms.getLength(); i++) {
            String alg = ((Element) transforms.item(i)).getAttribute("Algorithm");
            if (!SignatureConstants.TRANSFORM_ENVELOPED_SIGNATURE.equals(alg)
                    && !SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS.equals(alg)
                    && !"http://www.w3.org/2001/10/xml-exc-c14n#WithComments".equals(alg)) {
                throw new SignatureException("Signature uses a transform the SAML profile does not allow: " + alg);
            }
        }
        Set<String> ids = new HashSet<>();
        if (!uniqueIds(parent.getOwnerDocument().getDocumentElement(), ids, id)) {
            throw new SignatureException("ID " + id + " occurs more than once in the document");
        }
    }

    private static boolean uniqueIds(Element el, Set<String> seen, String id) {
        if (el.hasAttributeNS(null, "ID") && id.equals(el.getAttributeNS(null, "ID")) && !seen.add(id)) {
            return false;
        }
        NodeList children = el.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node n = children.item(i);
            if (n instanceof Element e && !uniqueIds(e, seen, id)) {
                return false;
            }
        }
        return true;
    }
}

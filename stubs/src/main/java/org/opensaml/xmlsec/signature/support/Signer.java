/*
 * Stand-in for OpenSAML 4 (not on Maven Central): computes an enveloped XML signature with the
 * JDK's XML digital signature API (javax.xml.crypto.dsig) in place of a marshalled Signature.
 */
package org.opensaml.xmlsec.signature.support;

import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.opensaml.core.xml.XMLObject;
import org.opensaml.security.credential.Credential;
import org.opensaml.security.x509.X509Credential;
import org.opensaml.xmlsec.signature.Signature;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class Signer {

    private Signer() {
    }

    /**
     * @return the digest method that goes with a signature algorithm
     */
    static String digestFor(String signatureAlgorithm) {
        if (signatureAlgorithm.endsWith("sha512")) {
            return DigestMethod.SHA512;
        }
        if (signatureAlgorithm.endsWith("sha384")) {
            return DigestMethod.SHA384;
        }
        if (signatureAlgorithm.endsWith("sha1")) {
            return DigestMethod.SHA1;
        }
        return DigestMethod.SHA256;
    }

    /**
     * Signs the signature's parent object. The parent must have been marshalled (with the
     * signature as its child) and carry an ID attribute, which the reference points at.
     */
    public static void signObject(Signature signature) throws SignatureException {
        Element placeholder = signature.getDOM();
        XMLObject parent = signature.getParent();
        if (placeholder == null || parent == null || !(placeholder.getParentNode() instanceof Element)) {
            throw new SignatureException("The signature must be marshalled as part of its parent before signing");
        }
        Credential credential = signature.getSigningCredential();
        if (credential == null || credential.getPrivateKey() == null) {
            throw new SignatureException("No signing credential with a private key");
        }
        Element parentEl = (Element) placeholder.getParentNode();
        String id = parentEl.getAttributeNS(null, "ID");
        if (id == null || id.isEmpty()) {
            throw new SignatureException("The signed object has no ID to reference");
        }
        String sigAlg = signature.getSignatureAlgorithm() != null ? signature.getSignatureAlgorithm()
                : SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256;
        String c14n = signature.getCanonicalizationAlgorithm() != null ? signature.getCanonicalizationAlgorithm()
                : CanonicalizationMethod.EXCLUSIVE;
        try {
            XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
            List<Transform> transforms = new ArrayList<>();
            transforms.add(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null));
            transforms.add(fac.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null));
            // This stub always builds a single reference to the parent's ID, with enveloped and
            // exclusive canonicalization transforms and a digest chosen from the signature
            // algorithm's suffix, unlike OpenSAML, which uses the content references set on the
            // Signature.
            Reference ref = fac.newReference("#" + id, fac.newDigestMethod(digestFor(sigAlg), null), transforms, null, null);
            SignedInfo si = fac.newSignedInfo(fac.newCanonicalizationMethod(c14n, (C14NMethodParameterSpec) null),
                    fac.newSignatureMethod(sigAlg, null), List.of(ref));
            KeyInfo ki = null;
            // An X509Credential gets its entity certificate written into the KeyInfo automatically
            // here, unlike OpenSAML, which writes only the KeyInfo set on the Signature.
            if (credential instanceof X509Credential x) {
                KeyInfoFactory kif = fac.getKeyInfoFactory();
                ki = kif.newKeyInfo(List.of(kif.newX509Data(List.of(x.getEntityCertificate()))));
            }
            // The placeholder goes before signing, so the digest covers the parent as it will stand.
            Node next = placeholder.getNextSibling();
            parentEl.removeChild(placeholder);
            DOMSignContext ctx = next == null ? new DOMSignContext(credential.getPrivateKey(), parentEl)
                    : new DOMSignContext(credential.getPrivateKey(), parentEl, next);
            ctx.setDefaultNamespacePrefix("ds");
            ctx.setIdAttributeNS(parentEl, null, "ID");
            fac.newXMLSignature(si, ki).sign(ctx);
            Node signed = next == null ? parentEl.getLastChild() : next.getPreviousSibling();
            signature.getXMLContent().setDom((Element) signed);
        } catch (Exception e) {
            throw new SignatureException("Signing failed: " + e.getMessage(), e);
        }
    }

}

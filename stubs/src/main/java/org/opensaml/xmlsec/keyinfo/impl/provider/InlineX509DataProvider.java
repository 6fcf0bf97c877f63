/*
 * Stand-in for OpenSAML 4 (not on Maven Central): credentials from the certificates of an
 * inline ds:X509Data.
 */
package org.opensaml.xmlsec.keyinfo.impl.provider;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;

import org.opensaml.core.xml.XMLObject;
import org.opensaml.security.credential.Credential;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.xmlsec.keyinfo.impl.KeyInfoProvider;
import org.opensaml.xmlsec.signature.X509Data;

public class InlineX509DataProvider implements KeyInfoProvider {

    @Override
    public Collection<Credential> process(XMLObject keyInfoChild) throws SecurityException {
        List<Credential> found = new ArrayList<>();
        if (!(keyInfoChild instanceof X509Data data)) {
            return found;
        }
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            for (org.opensaml.xmlsec.signature.X509Certificate c : data.getX509Certificates()) {
                byte[] der = Base64.getMimeDecoder().decode(c.getValue().trim());
                // This stub makes one credential per certificate, unlike OpenSAML's provider,
                // which returns a single credential whose entity certificate it picks and holds
                // the other certificates as its chain.
                found.add(new BasicX509Credential((X509Certificate) cf.generateCertificate(new ByteArrayInputStream(der))));
            }
        } catch (CertificateException | IllegalArgumentException e) {
            throw new SecurityException("Invalid certificate in X509Data: " + e.getMessage(), e);
        }
        return found;
    }
}

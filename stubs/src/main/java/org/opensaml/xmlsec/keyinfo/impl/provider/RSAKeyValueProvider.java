/*
 * Stand-in for OpenSAML 4 (not on Maven Central): a credential from a ds:KeyValue/ds:RSAKeyValue.
 */
package org.opensaml.xmlsec.keyinfo.impl.provider;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;

import org.opensaml.core.xml.XMLObject;
import org.opensaml.security.credential.BasicCredential;
import org.opensaml.security.credential.Credential;
import org.opensaml.xmlsec.keyinfo.impl.KeyInfoProvider;

public class RSAKeyValueProvider implements KeyInfoProvider {

    @Override
    public Collection<Credential> process(XMLObject keyInfoChild) throws SecurityException {
        List<Credential> found = new ArrayList<>();
        if (!"KeyValue".equals(keyInfoChild.getElementQName().getLocalPart())) {
            // A child this provider does not handle gives an empty list in this stub, unlike
            // OpenSAML, whose providers return null for it.
            return found;
        }
        for (XMLObject value : keyInfoChild.getOrderedChildren()) {
            if ("RSAKeyValue".equals(value.getElementQName().getLocalPart())) {
                try {
                    found.add(new BasicCredential(KeyFactory.getInstance("RSA").generatePublic(spec(value))));
                } catch (GeneralSecurityException | RuntimeException e) {
                    // SecurityException resolves to java.lang's unchecked exception here, not to
                    // OpenSAML's checked org.opensaml.security.SecurityException.
                    throw new SecurityException("Invalid RSAKeyValue: " + e.getMessage(), e);
                }
            }
        }
        return found;
    }

    private static BigInteger number(XMLObject keyValue, String name) {
        for (XMLObject part : keyValue.getOrderedChildren()) {
            if (name.equals(part.getElementQName().getLocalPart())) {
                return new BigInteger(1, Base64.getMimeDecoder().decode(part.xmlText().trim()));
            }
        }
        throw new IllegalArgumentException("missing " + name);
    }

    private static java.security.spec.KeySpec spec(XMLObject v) {
        return new java.security.spec.RSAPublicKeySpec(number(v, "Modulus"), number(v, "Exponent"));
    }
}

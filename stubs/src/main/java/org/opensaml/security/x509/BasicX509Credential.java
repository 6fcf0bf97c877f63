/*
 * Stand-in for OpenSAML 4 (not on Maven Central): a certificate with its public and optional
 * private key.
 */
package org.opensaml.security.x509;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

import org.opensaml.security.credential.BasicCredential;

public class BasicX509Credential extends BasicCredential implements X509Credential {

    private final X509Certificate entityCertificate;

    public BasicX509Credential(X509Certificate entityCertificate) {
        this(entityCertificate, null);
    }

    public BasicX509Credential(X509Certificate entityCertificate, PrivateKey privateKey) {
        super(entityCertificate.getPublicKey(), privateKey);
        this.entityCertificate = entityCertificate;
    }

    @Override
    public X509Certificate getEntityCertificate() {
        return entityCertificate;
    }

    @Override
    public Collection<X509Certificate> getEntityCertificateChain() {
        return List.of(entityCertificate);
    }
}

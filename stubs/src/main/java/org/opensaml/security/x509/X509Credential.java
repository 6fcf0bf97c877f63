/*
 * Stand-in for OpenSAML 4 (not on Maven Central): a credential backed by an X.509 certificate.
 */
package org.opensaml.security.x509;

import java.security.cert.X509Certificate;
import java.util.Collection;

import org.opensaml.security.credential.Credential;

public interface X509Credential extends Credential {

    X509Certificate getEntityCertificate();

    Collection<X509Certificate> getEntityCertificateChain();
}

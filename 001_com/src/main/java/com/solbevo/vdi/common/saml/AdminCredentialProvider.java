/*
 * Exposes an AdminSamlIdentity through the SamlCredentialProvider interface: entity ID, preferred
 * signing credential and encryption credentials are each read from the wrapped identity on every
 * call, with no logic or caching added here.
 */
package com.solbevo.vdi.common.saml;

import java.util.List;

import org.opensaml.security.credential.Credential;
import org.opensaml.security.x509.X509Credential;

public class AdminCredentialProvider implements SamlCredentialProvider {

    private final AdminSamlIdentity identity;

    public AdminCredentialProvider(AdminSamlIdentity identity) {
        this.identity = identity;
    }

    @Override
    public String getEntityId() {
        return identity.getEntityId();
    }

    @Override
    public Credential getPreferredSigningCredential() {
        return identity.getPreferredSigningCredential();
    }

    @Override
    public List<X509Credential> getEncryptionCredentials() {
        return identity.getEncryptionCredentials();
    }
}

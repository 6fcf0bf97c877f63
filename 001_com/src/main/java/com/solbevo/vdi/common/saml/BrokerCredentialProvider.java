/*
 * Implements the credential provider contract by forwarding each call to static methods of
 * SamlIdentity. The class keeps no fields of its own, so every instance returns the same entity
 * ID, keys and key-use answers.
 */
package com.solbevo.vdi.common.saml;

import java.util.List;

import org.opensaml.security.credential.Credential;
import org.opensaml.security.x509.X509Credential;

/** A SamlCredentialProvider that can provide credentials from the SAML Identity Management system, which is a "class-global" singleton */
public class BrokerCredentialProvider implements SamlCredentialProvider {

	@Override
	public String getEntityId() throws SamlException {
		return SamlIdentity.getEntityId();
	}

	@Override
	public Credential getPreferredSigningCredential() throws SamlException {
		return SamlIdentity.getPreferredSigningCredential();
	}

	@Override
	public List<X509Credential> getEncryptionCredentials() throws SamlException {
		return SamlIdentity.getEncryptionCredentials();
	}

	@Override
	public List<? extends Credential> getOldEncryptionCredentials() {
		return SamlIdentity.getOldPrivateEncryptionCredential();
	}

	/**
	 * The interface default always returns true; here the answer comes from SamlIdentity, and
	 * finishedWithKey passes the matching release on to it as well.
	 */
	@Override
	public boolean startUsingKey() {
		return SamlIdentity.startUsingKey();
	}

	@Override
	public void finishedWithKey() {
		SamlIdentity.finishedWithKey();
	}
}

package com.solbevo.vdi.common.saml;

import java.util.Collections;
import java.util.List;

import org.opensaml.security.credential.Credential;
import org.opensaml.security.x509.X509Credential;

/** Provides credentials used for signing and perhaps encrypting our SAML messages */
public interface SamlCredentialProvider {
	/**
	 * Get the Entity ID of the SAML entity whose credentials we are providing
	 *
	 * @return the entity ID
	 * @throws SamlException if there was a problem loading the entity data
	 */
	public String getEntityId() throws SamlException;

	/**
	 * Load the preferred signing credential for this system.
	 *
	 * @return the signing credential for this instance of the SAML metadata
	 * @throws SamlException error occurs generating the credential
	 */
	public Credential getPreferredSigningCredential() throws SamlException;

	/**
	 * Find out the credentials used by this entity to encrypt incoming assertions /encrypt our outgoing assertions.
	 *
	 * @return a list of credentials we can use.
	 * @throws SamlException if the credentials cannot be loaded
	 */
	public List<X509Credential> getEncryptionCredentials() throws SamlException;

	/**
	 * Get a set of credentials that we would have previously advertised for encryption, but which the IdP may still
	 * be using. Default is an empty list.
	 *
	 * @return a list of old encryption credentials that we may have meant to support
	 */
	public default List<? extends Credential> getOldEncryptionCredentials() {
		// By default there are no old credentials to try.
		return Collections.emptyList();
	}

	/**
	 * Start using the signing & encryption key(s) associated with this instance. Default behaviour is a no-op.
	 *
	 * @return true if the key is ready for use, false if not.
	 */
	public default boolean startUsingKey() {
		// By default the key is reported as ready without any setup. This is paired with
		// finishedWithKey, which by default is also a no-op.
		return true;
	}

	/**
	 * Signal that we're done with this key, do any needed cleanup.
	 * Default behaviour is a no-op.
	 */
	public default void finishedWithKey() {
		// Defined as a no-op, overridden by classes that do actually need to finish
	}
}

/*
 * Checked exception raised in place of a plain KeyVaultException when the vault service cannot be
 * reached.
 */
package com.solbevo.vdi.orchestratorj.keyvault;

public class KeyVaultUnavailableException extends KeyVaultException {

	private static final long serialVersionUID = 1L;


	public KeyVaultUnavailableException(final String message) {
		super(message);
	}
}

/*
 * Checked exception carrying only a message for key store failures.
 */
package com.solbevo.vdi.sso.service.impl;

public class LdapKeyStoreException extends Exception {

	public LdapKeyStoreException(String message) {
		super(message);
	}

}

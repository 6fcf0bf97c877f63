package com.solbevo.vdi.orchestratorj.keyvault;

/**
 * Raised when a key vault request fails or is given invalid arguments (for example a bad
 * transform specification).
 */
public class KeyVaultException extends Exception {

    private static final long serialVersionUID = 1L;

    public KeyVaultException(final String message) {
        super(message);
    }
}

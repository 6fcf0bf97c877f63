/*
 * Checked exception carrying a message and, optionally, an underlying cause.
 */
package com.solbevo.vdi.sso.service.impl;

public class KeyPairNativeStorageException extends Exception {

    public KeyPairNativeStorageException(String message, Throwable cause) {
        super(message, cause);
    }

    public KeyPairNativeStorageException(String string) {
        super(string);
    }

}

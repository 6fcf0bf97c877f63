/*
 * Stand-in for OpenSAML 4 (not on Maven Central): an encrypted element could not be decrypted.
 */
package org.opensaml.xmlsec.encryption.support;

public class DecryptionException extends Exception {
    private static final long serialVersionUID = 1L;

    public DecryptionException(String message) {
        super(message);
    }

    public DecryptionException(String message, Throwable cause) {
        super(message, cause);
    }
}

/*
 * Stand-in for OpenSAML 4 (not on Maven Central): creating or checking a signature failed.
 */
package org.opensaml.xmlsec.signature.support;

public class SignatureException extends Exception {
    private static final long serialVersionUID = 1L;

    public SignatureException(String message) {
        super(message);
    }

    public SignatureException(String message, Throwable cause) {
        super(message, cause);
    }
}

/*
 * Unchecked exception that XpeErrorHandler maps to the THUMBPRINT_MISMATCH code.
 */
package com.solbevo.horizon.sg.xpe.lib.exceptions;

public class CertificateThumbprintMismatchException extends RuntimeException {
    public CertificateThumbprintMismatchException(String message) {
        super(message);
    }
}

package com.solbevo.vdi.ssl;

/**
 * Raised when a certificate cannot be created, stored, read or removed.
 */
public class CertificateManagerException extends Exception {

    private static final long serialVersionUID = 1L;

    public CertificateManagerException(String message) {
        super(message);
    }

    public CertificateManagerException(String message, Throwable cause) {
        super(message, cause);
    }
}

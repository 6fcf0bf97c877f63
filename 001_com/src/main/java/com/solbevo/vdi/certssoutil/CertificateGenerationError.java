package com.solbevo.vdi.certssoutil;

/**
 * No certificate could be issued for a user: no enrollment server answered, or it refused the request.
 */
public class CertificateGenerationError extends Exception {

    private static final long serialVersionUID = 1L;

    public CertificateGenerationError(String message) {
        super(message);
    }

    public CertificateGenerationError(String message, Throwable cause) {
        super(message, cause);
    }
}

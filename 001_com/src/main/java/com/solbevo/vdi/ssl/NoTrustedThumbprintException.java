package com.solbevo.vdi.ssl;

/**
 * Raised when an invalid certificate was presented and no trusted thumbprint is stored for the
 * server. The cause tells why the certificate is invalid,
 * and the exception carries the same reasons.
 */
public class NoTrustedThumbprintException extends InvalidCertificateException {

    private static final long serialVersionUID = 1L;

    public NoTrustedThumbprintException(InvalidCertificateException cause) {
        super("Invalid certificate and no trusted thumbprint: " + cause.getMessage(), cause);
    }

    @Override
    public synchronized InvalidCertificateException getCause() {
        return (InvalidCertificateException) super.getCause();
    }
}

package com.solbevo.vdi.ssl;

/**
 * Raised when an invalid certificate was presented whose thumbprint differs from the trusted
 * thumbprint stored for the server. The cause tells why the certificate is invalid,
 * and the exception carries the same reasons.
 */
public class MismatchedThumbprintException extends InvalidCertificateException {

    private static final long serialVersionUID = 1L;

    public MismatchedThumbprintException(InvalidCertificateException cause) {
        super("Certificate does not match the trusted thumbprint: " + cause.getMessage(), cause);
    }

    @Override
    public synchronized InvalidCertificateException getCause() {
        return (InvalidCertificateException) super.getCause();
    }
}

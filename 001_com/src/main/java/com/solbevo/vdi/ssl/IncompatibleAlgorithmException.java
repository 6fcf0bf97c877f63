package com.solbevo.vdi.ssl;

/**
 * Raised when client and server share no thumbprint algorithm.
 */
public class IncompatibleAlgorithmException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public IncompatibleAlgorithmException(String message) {
        super(message);
    }
}

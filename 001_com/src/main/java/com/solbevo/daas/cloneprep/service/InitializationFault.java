/*
 * Fault for a service that could not start; the second constructor also keeps the underlying
 * cause.
 */
package com.solbevo.daas.cloneprep.service;

/**
 * A service could not be initialized.
 */
public class InitializationFault extends ClonePrepFault {
    private static final long serialVersionUID = 1L;

    public InitializationFault(String message) {
        super(message);
    }

    public InitializationFault(String message, Throwable cause) {
        super(message, cause);
    }
}

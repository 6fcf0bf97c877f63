package com.solbevo.vdi.exception;

/**
 * A resolved network assignment could not be stored.
 */
public class NetworkAssignmentPersistenceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NetworkAssignmentPersistenceException(String message, Throwable cause) {
        super(message, cause);
    }
}

/*
 * Checked exception for a failed administrative operation, carrying the service's message and
 * optionally the underlying cause.
 */
package com.solbevo.vdi.common.admin;

/**
 * An administrative operation failed.
 */
public class AdminException extends Exception {

    private static final long serialVersionUID = 1L;

    public AdminException(String message) {
        super(message);
    }

    public AdminException(String message, Throwable cause) {
        super(message, cause);
    }
}

package com.solbevo.daas.cloneprep.common;

/**
 * Raised when an internal assertion fails (see util.Assert). Unchecked, so assertions can be made
 * anywhere; the workflow engine turns it into a failed action.
 */
public class CPAssertException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public CPAssertException(String message) {
        super(message);
    }

    public CPAssertException(String message, Throwable cause) {
        super(message, cause);
    }
}

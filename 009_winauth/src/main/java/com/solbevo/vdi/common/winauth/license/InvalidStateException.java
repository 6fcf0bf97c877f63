package com.solbevo.vdi.common.winauth.license;

/**
 * A licence operation is not allowed in the present licence mode.
 */
public class InvalidStateException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidStateException(String message) {
        super(message);
    }
}

package com.solbevo.vdi.common.winauth;

/**
 * A GSSAPI authentication exchange could not be set up.
 */
public class GssapiException extends Exception {

    private static final long serialVersionUID = 1L;

    public GssapiException(String message) {
        super(message);
    }

    public GssapiException(String message, Throwable cause) {
        super(message, cause);
    }
}

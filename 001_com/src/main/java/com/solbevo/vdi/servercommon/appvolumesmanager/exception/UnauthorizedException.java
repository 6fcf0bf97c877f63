package com.solbevo.vdi.servercommon.appvolumesmanager.exception;

/**
 * The App Volumes Manager refused the configured credentials.
 */
public class UnauthorizedException extends Exception {

    private static final long serialVersionUID = 1L;

    public UnauthorizedException(String message) {
        super(message);
    }

    public UnauthorizedException(String message, Throwable cause) {
        super(message, cause);
    }
}

/*
 * Checked exception for JWT authentication failures, carrying a message and optionally the
 * underlying cause.
 */
package com.solbevo.vdi.common.jwt;

public class JwtAuthException extends Exception {
    private static final long serialVersionUID = -2737233474182998650L;

    public JwtAuthException(String message, Throwable t) {
        super(message, t);
    }

    public JwtAuthException(String message) {
        super(message);
    }
}

/*
 * Unchecked subtype of AdRuntimeException, so handlers for AdRuntimeException also catch it; it
 * lacks a cause-only constructor.
 */
package com.solbevo.computer.common;

public class AdAssertException extends AdRuntimeException {
    private static final long serialVersionUID = 2669957874380638481L;

    public AdAssertException() {
    };

    public AdAssertException(String message) {
        super(message);
    }

    public AdAssertException(String message, Throwable cause) {
        super(message, cause);
    }
}

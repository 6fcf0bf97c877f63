/*
 * Unchecked exception extending RuntimeException, so methods may throw it without declaring it;
 * its four constructors pass message and cause straight to RuntimeException.
 */
package com.solbevo.computer.common;

public class AdRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1796750411293021386L;

    public AdRuntimeException() {
    };

    public AdRuntimeException(String message) {
        super(message);
    }

    public AdRuntimeException(Throwable cause) {
        super(cause);
    }

    public AdRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}

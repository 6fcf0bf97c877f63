/*
 * Stand-in for the com.theorem.radius3 RADIUS client library (outside library, not on Maven
 * Central): a request or reply that could not be built or checked.
 */
package com.theorem.radius3;

public class RADIUSException extends Exception {

    private static final long serialVersionUID = 1L;

    public RADIUSException(String message) {
        super(message);
    }

    public RADIUSException(String message, Throwable cause) {
        super(message, cause);
    }
}

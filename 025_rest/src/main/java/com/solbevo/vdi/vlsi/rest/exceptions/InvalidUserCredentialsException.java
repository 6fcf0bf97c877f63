/*
 * Checked exception that must be created with a message; it has no ExceptionMap entry, so its
 * response code is 400.
 */
package com.solbevo.vdi.vlsi.rest.exceptions;

public class InvalidUserCredentialsException extends Exception {
    private static final long serialVersionUID = 1L;
    
    private InvalidUserCredentialsException() {
    };
    
    public InvalidUserCredentialsException(String message) {
        super(message);
    }
}

/*
 * Unchecked exception carrying only a message; ExceptionMap maps this exact class to 404.
 */
package com.solbevo.vdi.vlsi.rest.exceptions;

public class IllegalUrlException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    
    public IllegalUrlException(String message) {
        super(message);
    }
}

/*
 * Checked exception that can only be built with a message; ExceptionMap maps this exact class to
 * 401.
 */
package com.solbevo.vdi.vlsi.rest.exceptions;

public class CsrfTokenException extends Exception {
    private static final long serialVersionUID = 1L;
    
    private CsrfTokenException() {
    };
    
    public CsrfTokenException(String message) {
        super(message);
    }
}

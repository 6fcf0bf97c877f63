/*
 * Unchecked wrapper around another exception; ExceptionAdapter unwraps it and reports the cause as
 * SERVICE_EXCEPTION.
 */
package com.solbevo.vdi.vlsi.rest.exceptions;

public class ViewServiceFaultException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    
    public ViewServiceFaultException(Exception e) {
        super(e);
    }
}

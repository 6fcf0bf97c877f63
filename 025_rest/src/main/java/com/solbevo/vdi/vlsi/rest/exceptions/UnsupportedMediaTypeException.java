/*
 * Unchecked exception carrying a message; with no ExceptionMap entry its response code is 400.
 */
package com.solbevo.vdi.vlsi.rest.exceptions;

public class UnsupportedMediaTypeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public UnsupportedMediaTypeException(String msg) {
        super(msg);
    }
}

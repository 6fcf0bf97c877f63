/*
 * Checked exception reporting a failed security-service request, with a message and optionally the
 * underlying cause.
 */
package com.solbevo.vdi.crypto;

public class SecurityManagerException extends Exception {
	
	private static final long serialVersionUID = 1L;
	
    public SecurityManagerException(String message) {
    	super(message);
    }

    public SecurityManagerException(String message, Throwable throwable) {
    	super(message, throwable);
    }
}

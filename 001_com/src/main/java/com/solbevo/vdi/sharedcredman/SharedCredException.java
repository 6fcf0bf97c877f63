/*
 * Checked exception for shared-credential errors, built from a message, a cause, or both.
 */
package com.solbevo.vdi.sharedcredman;

public class SharedCredException extends Exception {

	public SharedCredException(String message) {
		super(message);
	}
	
	public SharedCredException(Throwable cause) {
		super(cause);
	}
	
	public SharedCredException(String message, Throwable cause) {
		super(message, cause);
	}
}

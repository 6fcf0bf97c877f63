/*
 * Checked exception for shared keypair management that carries a message, a cause, or both.
 */
package com.solbevo.vdi.sharedkeypairman;

/**
 * Exception thrown by the Shared KeyPair Manager.
 */
public class SharedKeyPairException extends Exception {
	private static final long serialVersionUID = 6988256639602678356L;

	public SharedKeyPairException(String message) {
		super(message);
	}

	public SharedKeyPairException(Throwable cause) {
		super(cause);
	}

	public SharedKeyPairException(String message, Throwable cause) {
		super(message, cause);
	}
}

package com.solbevo.vdi.common.saml;

/**
 * An exception thrown when there's an error interacting with SAML. For example: a human-visible description of problems
 * with creating an AuthnRequest, etc.
 */

public class SamlException extends Exception {
	/**
	 * A fixed serial version keeps serialized instances compatible while the class shape stays the
	 * same.
	 */
	private static final long serialVersionUID = 8949682500035842036L;

	/**
	 * Construct a new exception
	 *
	 * @param message a message describing the exception
	 * @param exception another exception which caused this exception
	 */
	public SamlException(String message, Throwable exception) {
		// The cause is kept, so getCause and printed stack traces show the underlying failure.
		super(message, exception);
	}

	/**
	 * Constructs a new exception
	 *
	 * @param message a message describing the exception
	 */
	public SamlException(String message) {
		super(message);
	}
}

package com.solbevo.vdi.lmv.natter.natter;

/**
 * Exception thrown when the remote connection has been closed.
 */
public class RemoteConnectionClosedException extends Exception {

	/**
	 * There is no message constructor, so getMessage() returns null.
	 */
	private static final long serialVersionUID = 1L;
	
}

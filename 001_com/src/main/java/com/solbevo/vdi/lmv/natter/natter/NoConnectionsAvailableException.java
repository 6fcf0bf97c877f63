package com.solbevo.vdi.lmv.natter.natter;

/**
 * Exception thrown if no connections are available for a
 * request.
 */
public class NoConnectionsAvailableException extends Exception {

	/**
	 * A checked exception, so callers must handle the case where no connection is available.
	 */
	private static final long serialVersionUID = 1L;
	
	public NoConnectionsAvailableException(String message) {
		super(message);
	}

}

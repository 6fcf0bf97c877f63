package com.solbevo.vdi.events.server.forwarders.database.connectors.exceptions;

/**
 * Exception for DB version mismatch.
 */
public class DBVersionException extends EventForwarderException {

	/**
	 * Checked, and outside the DBConnectionException hierarchy, so catch blocks for
	 * DBConnectionException do not catch it.
	 */
	public DBVersionException(String message) {
		super(message);
	}

}

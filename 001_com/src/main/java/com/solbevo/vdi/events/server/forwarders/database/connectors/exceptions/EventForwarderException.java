package com.solbevo.vdi.events.server.forwarders.database.connectors.exceptions;

/**
 * Base exception class for Event forwarders.
 */
public class EventForwarderException extends Exception {

	/**
	 * Only a message is kept, and this base takes no cause.
	 */
	public EventForwarderException(String message) {
		super(message);
	}
}

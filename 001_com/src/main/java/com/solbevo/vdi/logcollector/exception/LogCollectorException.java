package com.solbevo.vdi.logcollector.exception;

/**
 * This exception is thrown whenever collecting logs fails.
 */
public class LogCollectorException extends Exception {
	/**
	 * Changing this breaks deserializing older instances.
	 */
	private static final long	serialVersionUID	= 4992301141817166337L;

	/**
	 * Only a message is kept; no cause is chained.
	 */
	public LogCollectorException(String message){
		super(message);
	}
}

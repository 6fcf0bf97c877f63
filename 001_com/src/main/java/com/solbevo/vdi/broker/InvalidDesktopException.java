/*
 * Broker exception subtype adding no state or behaviour of its own.
 */
package com.solbevo.vdi.broker;

public class InvalidDesktopException extends BrokerException {

	private static final long serialVersionUID = 1L;

}

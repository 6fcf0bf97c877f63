/*
 * A checked exception with no message or cause, so only its type tells the caller what failed.
 */
package com.solbevo.vdi.broker.health;

class InvalidGatewayAttributeException extends Exception {
	public InvalidGatewayAttributeException() {
		super();
	}
}

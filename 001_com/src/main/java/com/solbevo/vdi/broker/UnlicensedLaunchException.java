/*
 * BrokerException with no message, raised for an unlicensed launch.
 */
package com.solbevo.vdi.broker;

public class UnlicensedLaunchException extends BrokerException {
	private static final long serialVersionUID = 1L;

	public UnlicensedLaunchException()
    {
    }
}

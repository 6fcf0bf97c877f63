/*
 * Checked exception whose message names the protocol with no co-management availability and which
 * keeps the TunnelManagerException as its cause.
 */
package com.solbevo.vdi.broker;

import net.calvero.portal.TunnelManager;

public class CoManagerRequiredException extends Exception {
	public CoManagerRequiredException(TunnelManager.TunnelManagerException cause, String protocol) {
		super("No co-management availability for protocol " + protocol, cause);
	}
}

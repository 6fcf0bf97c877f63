package com.solbevo.vdi.rcx.api;

/**
 * Status snapshot returned by RcxServer.getStatus.
 */
public interface RcxServerStatus {

	public static enum Status {
		// Server is up and running
		UP,
		// Server is not running
		DOWN,
		// Server is in an error state
		ERROR;
	}

	Status getStatus();

}

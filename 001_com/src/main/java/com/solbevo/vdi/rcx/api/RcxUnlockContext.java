/*
 * Names the session to unlock and the ticket handed to unlockSession.
 */
package com.solbevo.vdi.rcx.api;

public interface RcxUnlockContext {

	public String getSessionId();
	
	public String getTicket();

}

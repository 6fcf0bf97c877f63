/*
 * Carries an account lookup response to the desktop handler. It is stored once as the base request
 * and once as its own type, so the handler can read the response fields without casting. The task
 * keeps the default timeout.
 */
package com.solbevo.vdi.agent.standalone.desktopTask;

import com.solbevo.vdi.agent.common.message.BrokerAgentRequest;
import com.solbevo.vdi.agent.common.message.LookupAccountInfoResponse;
import com.solbevo.vdi.agent.standalone.DesktopHandler;

public class LookupAccountResponseTask extends DesktopRequestTask {
	private static final String LOOKUP_ACCOUNT_INFO = "LOOKUP_ACCOUNT_INFO";
	private LookupAccountInfoResponse lkr;
	
	public LookupAccountResponseTask(DesktopHandler handler,
			LookupAccountInfoResponse message) {
		super(handler, (BrokerAgentRequest) (Object) message);
		// Same object as the base request, kept with its specific type for getMessage.
		this.lkr = message; 
	}
	
	public LookupAccountInfoResponse getMessage() {
		return lkr;
	}
}

/*
 * Holds a kill session request with a 30-second timeout. The cast through Object to the base
 * request type is checked at run time.
 */
package com.solbevo.vdi.agent.standalone.desktopTask;

import com.solbevo.vdi.agent.common.message.BrokerAgentRequest;
import com.solbevo.vdi.agent.common.message.KillSessionRequest;
import com.solbevo.vdi.agent.standalone.DesktopHandler;

public class KillSessionTask extends DesktopRequestTask {
	public KillSessionTask(DesktopHandler handler,
			KillSessionRequest jmsRequest) {
		super(handler, (BrokerAgentRequest) (Object) jmsRequest);
		this.setTimeoutSec(KILL_SESSION_TASK_TIMEOUT_SECS);
	}

}

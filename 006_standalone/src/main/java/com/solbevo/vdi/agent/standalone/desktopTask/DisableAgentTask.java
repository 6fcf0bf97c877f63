/*
 * Holds an agent disable request with a 30-second timeout. The cast through Object is checked only
 * at run time, when it is assigned to the base type.
 */
package com.solbevo.vdi.agent.standalone.desktopTask;

import com.solbevo.vdi.agent.common.message.BrokerAgentRequest;
import com.solbevo.vdi.agent.common.message.DisableRequest;
import com.solbevo.vdi.agent.standalone.DesktopHandler;

public class DisableAgentTask extends DesktopRequestTask {
	
	public DisableAgentTask(DesktopHandler handler, DisableRequest request) {
		super(handler, (BrokerAgentRequest) (Object) request);
		this.setTimeoutSec(DISABLE_AGENT_TASK_TIMEOUT_SECS);
	}
	
}

/*
 * Holds a start session request with a 50-second timeout. Its public timing fields and the CDR
 * server flag stay at zero and false until other code assigns them on the task.
 */
package com.solbevo.vdi.agent.standalone.desktopTask;

import com.solbevo.vdi.agent.common.message.BrokerAgentRequest;
import com.solbevo.vdi.agent.common.message.StartSessionRequest;
import com.solbevo.vdi.agent.standalone.DesktopHandler;

public class StartSessionTask extends DesktopRequestTask {
	public long startSessionBegin = 0;
	public long scriptBegin = 0;
	public long scriptEnd = 0;
	public long protocolBegin = 0;
	public long protocolEnd = 0;
	public boolean startCDRServer = false;

	public StartSessionTask(DesktopHandler handler, StartSessionRequest request) {
		super(handler, (BrokerAgentRequest) (Object) request);
		this.setTimeoutSec(START_SESSION_TASK_TIMEOUT_SECS);
	}

}

/*
 * Holds a request to start a process as a desktop task, using the default timeout and a run-time
 * checked cast to the base request type.
 */
package com.solbevo.vdi.agent.standalone.desktopTask;

import com.solbevo.vdi.agent.common.message.BrokerAgentRequest;
import com.solbevo.vdi.agent.common.message.StartProcessRequest;
import com.solbevo.vdi.agent.standalone.DesktopHandler;

public class StartProcessTask extends DesktopRequestTask {
	public StartProcessTask(DesktopHandler handler, StartProcessRequest request) {
		super(handler, (BrokerAgentRequest) (Object) request);
	}
}

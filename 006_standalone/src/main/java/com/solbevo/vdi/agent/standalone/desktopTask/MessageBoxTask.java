/*
 * Holds a message box request as a desktop task with the default 15-second timeout, cast to the
 * base request type through Object.
 */
package com.solbevo.vdi.agent.standalone.desktopTask;

import com.solbevo.vdi.agent.common.message.BrokerAgentRequest;
import com.solbevo.vdi.agent.common.message.MessageBoxRequest;
import com.solbevo.vdi.agent.standalone.DesktopHandler;

public class MessageBoxTask extends DesktopRequestTask {
	
	public MessageBoxTask(DesktopHandler handler, MessageBoxRequest request) {
		super(handler, (BrokerAgentRequest) (Object) request);
	}
	
}

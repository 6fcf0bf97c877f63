/*
 * Holds a lock acknowledgement request under the default 15-second timeout. It passes through an
 * Object cast that is checked at run time.
 */
package com.solbevo.vdi.agent.standalone.desktopTask;

import com.solbevo.vdi.agent.common.message.BrokerAgentRequest;
import com.solbevo.vdi.agent.common.message.LockAcknowledgeRequest;
import com.solbevo.vdi.agent.standalone.DesktopHandler;

public class LockAcknowledgeTask extends DesktopRequestTask {
	public LockAcknowledgeTask(DesktopHandler handler,
			LockAcknowledgeRequest jmsRequest) {
		super(handler, (BrokerAgentRequest) (Object) jmsRequest);
	}

}

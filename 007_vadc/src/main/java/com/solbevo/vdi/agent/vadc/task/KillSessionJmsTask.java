/*
 * Builds a kill-session request for a user DN and session ID and sends its XML through the
 * inherited processTask.
 */
package com.solbevo.vdi.agent.vadc.task;

import com.solbevo.vdi.agent.vadc.XmlApiJmsHandler;
import com.solbevo.vdi.agent.vadc.request.KillSessionRequest;
import com.solbevo.vdi.logger.Logger;

public class KillSessionJmsTask extends XmlApiJmsTask {
	private static Logger log = Logger.getLogger(KillSessionJmsTask.class);

	private KillSessionRequest request;

	public KillSessionJmsTask(String userDN, String sessionID) {
		// Sets the inherited timeoutSec to 30 before the request is sent.
		this.timeoutSec = 30L;
		request = new KillSessionRequest();
		request.setAttr("userdn", userDN);
		request.setAttr("sessionid", sessionID);
	}

	public boolean processTask(XmlApiJmsHandler jmsHandler) {
		return super.processTask(jmsHandler, request.getXmlString());
	}
}

/*
 * Sends a logout request for a user DN and session ID, optionally tagged with an NDC context, and
 * checks the reply for a session lock. parseResponse sets isLocked when the reply has a
 * SESSIONLOCKED element, and isSuccess then reports failure even if the base task succeeded.
 */
package com.solbevo.vdi.agent.vadc.task;

import com.solbevo.vdi.agent.common.XmlUtils;
import com.solbevo.vdi.agent.standalone.utility.Utils;
import com.solbevo.vdi.agent.vadc.XmlApiJmsHandler;
import com.solbevo.vdi.agent.vadc.request.LogoutSessionRequest;
import com.solbevo.vdi.logger.Logger;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

public class LogoutSessionJmsTask extends XmlApiJmsTask {
	private static Logger log = Logger.getLogger(LogoutSessionJmsTask.class);

	private LogoutSessionRequest request;
	/**
	 * Stays false unless parseResponse finds SESSIONLOCKED, including when the reply is empty or
	 * fails to parse.
	 */
	private boolean isLocked = false;

	public LogoutSessionJmsTask(String userDN, String sessionID) {
		this.timeoutSec = 30L;
		request = new LogoutSessionRequest();
		request.setAttr("userdn", userDN);
		request.setAttr("sessionid", sessionID);
	}

	public LogoutSessionJmsTask(String userDN, String sessionID, String ndcContext) {
		this(userDN, sessionID);
		request.setNdcContext(ndcContext);
	}

	public boolean isLocked() {
		return this.isLocked;
	}

	@Override
	public boolean isSuccess() {
		return super.isSuccess() && !isLocked();
	}

	public boolean processTask(XmlApiJmsHandler jmsHandler) {
		return super.processTask(jmsHandler, request.getXmlString());
	}

	@Override
	protected void parseResponse() {
		if (!StringUtils.isEmpty(xmlResp)) {
			try {
				Element respRoot = XmlUtils.getRootElementFromXmlString(xmlResp);
				Element child = null;
				// Only the element's presence counts; its content is not read.
				if ((child = XmlUtils.getElement(respRoot, "SESSIONLOCKED")) != null) {
					isLocked = true;
				}
			} catch (XmlUtils.XmlUtilsException e1) {
				log.error("Failed to parse xml message for exception: " + Utils.printExceptionStack(e1));
			}
		}
	}
}

package com.solbevo.vdi.agent.vadc.task;

import com.solbevo.vdi.agent.vadc.XmlApiJmsHandler;
import com.solbevo.vdi.agent.vadc.request.LockAcknowledgeRequest;

import org.apache.commons.lang3.StringUtils;

/*
 * This class wraps functionality for sending an acknowledge to lock message for an existing session.
 */
public class LockAcknowledgeJmsTask extends XmlApiJmsTask {
	private LockAcknowledgeRequest request;

	public LockAcknowledgeJmsTask(String lockId, String userDN) {
		request = new LockAcknowledgeRequest();
		request.setAttr("lockid", lockId);
		request.setAttr("userdn", userDN);
	}

	/**
	 * Returns false only when the request produced no XML. Otherwise it hands the XML to onMessage
	 * and returns true.
	 */
	public boolean processTask(XmlApiJmsHandler jmsHandler) {
		String xmlReq = request.getXmlString();
		if (StringUtils.isEmpty(xmlReq)) {
			return false;
		}

		//Lock acknowledge does not wait for a response, so the message is passed to the handler's onMessage directly
		jmsHandler.onMessage(xmlReq);
		return true;
	}
}

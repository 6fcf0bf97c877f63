/*
 * Builds a disconnect-session request from a user DN and session ID, with an optional connection
 * ID and reason, and hands its XML together with a handler to the inherited processTask.
 */
package com.solbevo.vdi.agent.vadc.task;

import com.solbevo.vdi.agent.vadc.XmlApiJmsHandler;
import com.solbevo.vdi.agent.vadc.request.DisconnectSessionRequest;
import com.solbevo.vdi.logger.Logger;

import org.apache.commons.lang3.StringUtils;

/*
 * This class wraps functionality for disconnecting an existing session.
 */
public class DisconnectSessionJmsTask extends XmlApiJmsTask {
	private static Logger log = Logger.getLogger(DisconnectSessionJmsTask.class);
	public static String DISCONNECT_ADMIN_MANUAL = "DISCONNECT_ADMIN_MANUAL";
	public static String DISCONNECT_FOR_RECONNECT = "DISCONNECT_FOR_RECONNECT";

	private DisconnectSessionRequest request;

	public DisconnectSessionJmsTask(String userDN, String sessionID) {
		// Passing nulls leaves out the connectionid attribute and makes the reason default to
		// DISCONNECT_ADMIN_MANUAL.
		this(userDN, sessionID, null, null);
	}

	public DisconnectSessionJmsTask(String userDN, String sessionID, String connectionID, String disconnectReason) {
		request = new DisconnectSessionRequest();
		request.setAttr("userdn", userDN);
		request.setAttr("sessionid", sessionID);
		if (!StringUtils.isEmpty(connectionID)) {
			request.setAttr("connectionid", connectionID);
		}
		// Null and empty reasons are treated alike, so disconnectreason is always set, falling
		// back to DISCONNECT_ADMIN_MANUAL.
		if (!StringUtils.isEmpty(disconnectReason)) {
			request.setAttr("disconnectreason", disconnectReason);
		} else {
			request.setAttr("disconnectreason", DISCONNECT_ADMIN_MANUAL);
		}
	}

	public boolean processTask(XmlApiJmsHandler jmsHandler) {
		return super.processTask(jmsHandler, request.getXmlString());
	}
}

/*
 * Holds the fields of a disconnect-session command, filled either from the XML text of a component
 * message or from a JSON command node. The two constructors read overlapping but different keys:
 * only the XML path sets connectionId and only the JSON path sets dspecId, so on each path the
 * other field stays null. toString uses the inherited isMqttRequest flag to choose which of those
 * two fields to print.
 */
package com.solbevo.vdi.agent.common.message;

import com.fasterxml.jackson.databind.JsonNode;
import com.solbevo.vdi.agent.common.JsonUtils;
import com.solbevo.vdi.agent.common.XmlUtils;
import com.solbevo.vdi.agent.messageserver.ComponentMessage;

import org.dom4j.Element;

public class DisconnectSessionRequest extends BrokerAgentRequest {

	public String id;
	public String userDn;
	public String connectionId;
	public String disconnectReason;
	public String sessionId;
    public String dspecId;

	/**
	 * Reads five values from the XML root; dspecId is never read on this path.
	 */
	DisconnectSessionRequest(ComponentMessage cm) throws Exception {
		super(cm);
		String xml = cm.getMessageText();
		Element rootElement = XmlUtils.getRootElementFromXmlString(xml);
		id = XmlUtils.getTextValueOrNull(rootElement, "ID");
		userDn = XmlUtils.getTextValueOrNull(rootElement, "USERDN");
		connectionId = XmlUtils.getTextValueOrNull(rootElement, "CONNECTIONID");
		disconnectReason = XmlUtils.getTextValueOrNull(rootElement, "DISCONNECTREASON");
		sessionId = XmlUtils.getTextValueOrNull(rootElement, "SESSIONID");
	}

	public DisconnectSessionRequest(JsonNode commandNode) {
		super(commandNode);
		parseJsonData(commandNode);
	}

	private void parseJsonData(JsonNode commandNode) {
		id = JsonUtils.getText(commandNode, "ID");
		userDn = JsonUtils.getText(commandNode, "USERDN");
		sessionId = JsonUtils.getText(commandNode, "SESSIONID");
	    // This key is spelled "dspecId" with a lower-case start, unlike the upper-case keys around
	    // it.
	    dspecId = JsonUtils.getText(commandNode, "dspecId");
		disconnectReason = JsonUtils.getText(commandNode, "DISCONNECTREASON");
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("DisconnectSession");
		sb.append("[");
		sb.append("id:");
		sb.append(id);
		sb.append("|userDn:");
		sb.append(userDn);
		if (isMqttRequest) {
			sb.append("|dspecId:");
			sb.append(dspecId);
		} else {
			sb.append("|connectionId:");
			sb.append(connectionId);
		}
		sb.append("|disconnectReason:");
		sb.append(disconnectReason);
		sb.append("|sessionId:");
		sb.append(sessionId);
		sb.append("]");
		return sb.toString();
	}
}

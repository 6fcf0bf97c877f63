/*
 * Describes a message box to show, built from XML message text or a JSON command node. The two
 * parsers fill different fields: XML sets sessionId and asyncRespMsgName, while JSON sets updateId
 * and the broadcast flag and can take id from updateId. toString omits id and updateId, and adds
 * the broadcast flag only for an MQTT request.
 */
package com.solbevo.vdi.agent.common.message;

import com.fasterxml.jackson.databind.JsonNode;
import com.solbevo.vdi.agent.common.JsonUtils;
import com.solbevo.vdi.agent.common.XmlUtils;
import com.solbevo.vdi.agent.messageserver.ComponentMessage;

import org.dom4j.Element;

public class MessageBoxRequest extends BrokerAgentRequest {
    public String icon;
	public String id;
	public String sessionId;
	public String text;
	public String asyncRespMsgName;
	public String updateId;
	/**
	 * Stays false unless the JSON path reads BROADCAST_ALL_SESSIONS; the XML path never sets it.
	 */
	public boolean broadcastAllSesions;
	
	MessageBoxRequest(ComponentMessage cm) throws Exception {
		super(cm);
		parseXmlData(cm.getMessageText());
	}

	public MessageBoxRequest(JsonNode commandNode) {
		super(commandNode);
		parseJsonData(commandNode);
	}
	
	private void parseJsonData(JsonNode commandNode) {
		id = JsonUtils.getText(commandNode, "ID");
		text = JsonUtils.getText(commandNode, "TEXT");
		icon = JsonUtils.getText(commandNode, "ICON");
		updateId = JsonUtils.getText(commandNode, "UPDATEID");
		// For example, UPDATEID "u7" with no ID gives id "u7". When both are present, ID is kept.
		if (id == null && updateId != null) {
			// fall back to updateId when no id is given
			id = updateId;
		}
		broadcastAllSesions = JsonUtils.getBoolean(commandNode, "BROADCAST_ALL_SESSIONS", false);
	}

	public void parseXmlData(String xml) throws Exception {
		Element rootElement = XmlUtils.getRootElementFromXmlString(xml);
		id = XmlUtils.getTextValueOrNull(rootElement, "ID");
		icon = XmlUtils.getTextValueOrNull(rootElement, "ICON");
		text = XmlUtils.getTextValueOrNull(rootElement, "TEXT");
		asyncRespMsgName = XmlUtils.getTextValueOrNull(rootElement, "AsyncRespMsgName");
		sessionId = XmlUtils.getTextValueOrNull(rootElement, "SESSIONID");
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("MessageBoxRequest");
		sb.append("[");
		sb.append("icon:");
		sb.append(icon);
		sb.append("|text:");
		sb.append(text);
		sb.append("|sessionId:");
		sb.append(sessionId);
		sb.append("|asyncRespMsgName:");
		sb.append(asyncRespMsgName);
		if (isMqttRequest) {
			sb.append("|broadcastAllSesions:");
			sb.append(broadcastAllSesions);
		}
		sb.append("]");
		return sb.toString();
	}
}

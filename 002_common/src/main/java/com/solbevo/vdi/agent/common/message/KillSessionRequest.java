/*
 * Holds a kill-session command built from XML message text or from a JSON command node. Both paths
 * set id, userDn and sessionId. Only the JSON path can set dSpecId, which it takes from a nested
 * METADATA object rather than the top level. toString prints dSpecId only when the inherited
 * isMqttRequest flag is set.
 */
package com.solbevo.vdi.agent.common.message;

import com.fasterxml.jackson.databind.JsonNode;
import com.solbevo.vdi.agent.common.JsonUtils;
import com.solbevo.vdi.agent.common.XmlUtils;
import com.solbevo.vdi.agent.messageserver.ComponentMessage;

import org.dom4j.Element;

public class KillSessionRequest extends BrokerAgentRequest {

	public String id;
	public String userDn;
	public String sessionId;
    public String dSpecId;
	
	/**
	 * dSpecId is never read from XML and stays null on this path.
	 */
	KillSessionRequest(ComponentMessage cm) throws Exception {
		super(cm);
		String xml = cm.getMessageText();
		Element rootElement = XmlUtils.getRootElementFromXmlString(xml);
		id = XmlUtils.getTextValueOrNull(rootElement, "ID");
		userDn = XmlUtils.getTextValueOrNull(rootElement, "USERDN");
		sessionId = XmlUtils.getTextValueOrNull(rootElement, "SESSIONID");
	}

	public KillSessionRequest(JsonNode commandNode) {
		super(commandNode);
		parseJsonData(commandNode);
	}

	private void parseJsonData(JsonNode commandNode) {
		id = JsonUtils.getText(commandNode, "ID");
		userDn = JsonUtils.getText(commandNode, "USERDN");
		sessionId = JsonUtils.getText(commandNode, "SESSIONID");
		// dSpecId comes from the optional METADATA node
		if (commandNode.has("METADATA")) {
			JsonNode metadataNode = commandNode.get("METADATA");
			// Without METADATA, dSpecId stays null. The key inside it is spelled "dSpecId", not
			// the "dspecId" read by the disconnect request.
			dSpecId = JsonUtils.getText(metadataNode, "dSpecId");
		}
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("KillSession");
		sb.append("[");
		sb.append("id:");
		sb.append(id);
		sb.append("|userDn:");
		sb.append(userDn);
		sb.append("|sessionId:");
		sb.append(sessionId);
		if (isMqttRequest) {
			sb.append("|dSpecId:");
			sb.append(dSpecId);
		}
		sb.append("]");
		return sb.toString();
	}
}

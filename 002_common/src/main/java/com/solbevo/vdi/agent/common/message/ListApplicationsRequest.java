/*
 * Represents a list-applications command with no parameters except an ID that only the JSON
 * constructor reads.
 */
package com.solbevo.vdi.agent.common.message;

import com.fasterxml.jackson.databind.JsonNode;
import com.solbevo.vdi.agent.common.JsonUtils;
import com.solbevo.vdi.agent.messageserver.ComponentMessage;

import org.apache.commons.lang3.StringUtils;

public class ListApplicationsRequest extends BrokerAgentRequest {

	public String id;

	/**
	 * Reads nothing from the message text, so id stays null and toString gives "ListApplications
	 * []".
	 */
	public ListApplicationsRequest(ComponentMessage cm) throws Exception {
		super(cm);
	}

	public ListApplicationsRequest(JsonNode commandNode) {
		super(commandNode);
		id = JsonUtils.getText(commandNode, "ID");
	}

	public String toString() {
		if (isMqttRequest && StringUtils.isNotEmpty(id)) {
			return "ListApplications [id=" + id + "]";
		}
		return "ListApplications []";
	}
	
}

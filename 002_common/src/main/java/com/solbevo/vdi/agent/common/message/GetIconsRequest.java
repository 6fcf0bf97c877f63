/*
 * Collects the icon hashes requested by a command, from either XML message text or a JSON command
 * node. Both parsers append to the same iconHashes list and skip icon entries that lack a hash,
 * while only the JSON path sets id. toString prints id only for an MQTT request with a non-empty
 * id.
 */
package com.solbevo.vdi.agent.common.message;

import com.fasterxml.jackson.databind.JsonNode;
import com.solbevo.vdi.agent.common.JsonUtils;
import com.solbevo.vdi.agent.common.XmlUtils;
import com.solbevo.vdi.agent.messageserver.ComponentMessage;
import com.solbevo.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

public class GetIconsRequest extends BrokerAgentRequest {

	private static Logger log = Logger.getLogger(GetIconsRequest.class);

	public String id;
	public List<String> iconHashes = new ArrayList<String>();

	public GetIconsRequest(ComponentMessage cm) throws Exception {
		super(cm);
		parseXmlData(cm.getMessageText());
	}

	public GetIconsRequest(JsonNode commandNode) {
		super(commandNode);
		parseJsonData(commandNode);
	}

	private void parseXmlData(String xml) throws Exception {
		try {
			Element root = XmlUtils.getRootElementFromXmlString(xml);
			// Each ICON child is checked for an ICONHASH element. Icons without one add nothing,
			// so the list can be shorter than the icon count.
			List<Element> appElements = XmlUtils.getChildElements(root, "ICON");
			for (Element iconElement : appElements) {
				Element hashElement = XmlUtils.getChildElement(iconElement, "ICONHASH");
				if (hashElement != null) {
					String hash = XmlUtils.getTextValue(hashElement);
					iconHashes.add(hash);
				}
			}
		} catch (Exception e) {
			log.error("Failed to parse GetIconsRequest: " + e.getMessage());
			throw e;
		}
	}

	private void parseJsonData(JsonNode commandNode) {
		id = JsonUtils.getText(commandNode, "ID");
		// Without an ICON key the list stays empty. With it, each entry whose ICONHASH text is
		// null is skipped by the Optional.
		if (commandNode.has("ICON")) {
			JsonNode icon = commandNode.get("ICON");
			icon.iterator().forEachRemaining(node -> 
				Optional.ofNullable(JsonUtils.getText(node, "ICONHASH"))
					.ifPresent(value -> iconHashes.add(value)));
		}
	}

	public String toString() {
		if (isMqttRequest && StringUtils.isNotEmpty(id)) {
			return "GetIconsRequest [id=" + id + ", iconHashes=" + iconHashes + "]";
		}
		return "GetIconsRequest [iconHashes=" + iconHashes + "]";
	}
}

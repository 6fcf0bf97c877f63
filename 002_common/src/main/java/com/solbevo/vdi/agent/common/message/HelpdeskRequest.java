/*
 * Parses a helpdesk command from XML into the ID value plus a map from each direct child element
 * name of the root to its text.
 */
package com.solbevo.vdi.agent.common.message;

import com.solbevo.vdi.agent.common.XmlUtils;
import com.solbevo.vdi.agent.messageserver.ComponentMessage;
import com.solbevo.vdi.logger.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

public class HelpdeskRequest extends BrokerAgentRequest {

private static Logger log = Logger.getLogger(HelpdeskRequest.class);

	public String id;
	public Map<String, String> params = new HashMap<String, String>();
	
	public HelpdeskRequest(ComponentMessage cm) throws Exception {
		super(cm);
		parseXmlData(cm.getMessageText());
	}

	private void parseXmlData(String xml) throws Exception {
		try {
			Element root = XmlUtils.getRootElementFromXmlString(xml);
			id = XmlUtils.getTextValueOrNull(root, "ID");
			List<Element> children = root.elements();
			// ID appears in the map too. For repeated names the last element wins, and
			// getStringValue joins the text of nested elements.
			for(Element e : children) 
				params.put(e.getName(), e.getStringValue());
		} catch (Exception e) {
			log.error("Failed to parse HelpdeskRequest: " + e.getMessage());
			throw e;
		}
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Helpdesk [");
		for (Map.Entry<String, String> entry : params.entrySet()) {
			sb.append(entry.getKey());
			sb.append("=");
			sb.append(entry.getValue() + ",");
		}
		// Every entry appended a trailing comma, so one is removed; for example {ID=3} gives
		// "Helpdesk [ID=3]". An empty map skips this and gives "Helpdesk []".
		if (!params.isEmpty()) {
			//remove the last comma
			sb.deleteCharAt(sb.length()-1);
		}
		sb.append("]");
		return sb.toString();
	}
}

/*
 * Parses a log-level query from XML, keeping the ID value and a name-to-text map of every direct
 * child of the root. Parse errors are logged and rethrown, so construction fails rather than
 * yielding a half-filled object.
 */
package com.solbevo.vdi.agent.common.message;

import com.solbevo.vdi.agent.common.XmlUtils;
import com.solbevo.vdi.agent.messageserver.ComponentMessage;
import com.solbevo.vdi.logger.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

public class GetAgentLogLevelRequest extends BrokerAgentRequest {

	private static Logger log = Logger.getLogger(GetAgentLogLevelRequest.class);

	public String id;
	public Map<String, String> params = new HashMap<String, String>();

	public GetAgentLogLevelRequest(ComponentMessage cm) throws Exception {
		super(cm);
		parseXmlData(cm.getMessageText());
	}

	private void parseXmlData(String xml) throws Exception {
		try {
			Element root = XmlUtils.getRootElementFromXmlString(xml);
			id = XmlUtils.getTextValueOrNull(root, "ID");
			List<Element> children = root.elements();
			// ID is also stored here as a key. A repeated child name keeps only the last value,
			// and getStringValue includes the text of nested elements.
			children.forEach( (child) -> params.put(child.getName(),child.getStringValue()) );
		} catch (Exception e) {
			log.error("Failed to parse GetAgentLogLevelRequest: " + e.getMessage());
			throw e;
		}
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("GetAgentLogLevelRequest [");
		// Pairs print in HashMap order, not document order. With {ID=7} the buffer holds
		// "GetAgentLogLevelRequest [ID=7," and the trailing comma is removed.
		if (!params.isEmpty()) {
		    params.forEach((k,v) -> { sb.append(k + "="); sb.append(v + ","); });
			//remove the last comma
			sb.deleteCharAt(sb.length()-1);
		}
		sb.append("]");
		return sb.toString();
	}
}

/*
 * Wraps an enable command whose only payload is the ID value read from the XML text of a component
 * message.
 */
package com.solbevo.vdi.agent.common.message;

import com.solbevo.vdi.agent.common.XmlUtils;
import com.solbevo.vdi.agent.messageserver.ComponentMessage;

import org.dom4j.Element;

public class EnableRequest extends BrokerAgentRequest {

	public String id;

	EnableRequest(ComponentMessage cm) throws Exception {
		super(cm);
		parseXmlData(cm.getMessageText());
	}

	/**
	 * Each call parses the given XML and overwrites id; no other field is touched.
	 */
	public void parseXmlData(String xml) throws Exception {
		Element rootElement = XmlUtils.getRootElementFromXmlString(xml);
		id = XmlUtils.getTextValueOrNull(rootElement, "ID");
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Enable");
		sb.append("[");
		sb.append("id:");
		sb.append(id);
		sb.append("]");
		return sb.toString();
	}
}

/*
 * Parses a list-sessions query from XML: an ID, a wantSids string that is read only by toString,
 * and a flag for including async sessions that defaults to true.
 */
package com.solbevo.vdi.agent.common.message;

import com.solbevo.vdi.agent.common.XmlUtils;
import com.solbevo.vdi.agent.messageserver.ComponentMessage;

import org.dom4j.Element;

public class ListSessionsRequest extends BrokerAgentRequest {

	public String id;
	private boolean includeAsyncSessions = true;
	private String wantSids;
	
	ListSessionsRequest(ComponentMessage cm) throws Exception {
		super(cm);
		String xml = cm.getMessageText();
		Element rootElement = XmlUtils.getRootElementFromXmlString(xml);
		id = XmlUtils.getTextValueOrNull(rootElement, "ID");
		wantSids = XmlUtils.getTextValueOrNull(rootElement, "wantSids");
		// Only an includeAsyncSessions element whose text equals "false" in any case turns the
		// flag off. A missing element, or any other text such as "0", keeps it true.
		if (rootElement.element("includeAsyncSessions") != null && 
			"false".equalsIgnoreCase(XmlUtils.getTextValueOrNull(rootElement, "includeAsyncSessions"))) {
				includeAsyncSessions = false;
		}
	}

	public boolean includeAsyncSessions() {
		return includeAsyncSessions;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("ListSessions");
		sb.append("[");
		sb.append("id:");
		sb.append(id);
		sb.append("|wantSids:");
		sb.append(wantSids);
		sb.append("|includeAsyncSessions:");
		sb.append(includeAsyncSessions);
		sb.append("]");
		return sb.toString();
	}

}

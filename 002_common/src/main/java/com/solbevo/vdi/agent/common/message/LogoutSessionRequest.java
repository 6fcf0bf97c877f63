/*
 * Carries a logout-session command read from the XML text of a component message: the ID, USERDN
 * and SESSIONID values, exposed as public fields and printed by toString.
 */
package com.solbevo.vdi.agent.common.message;

import com.solbevo.vdi.agent.common.XmlUtils;
import com.solbevo.vdi.agent.messageserver.ComponentMessage;

import org.dom4j.Element;

public class LogoutSessionRequest extends BrokerAgentRequest {

	public String id;
	public String userDn;
	public String sessionId;
	
	/**
	 * Only an XML path exists here. The constructor is package-private, so only code in this
	 * package builds the object from a component message.
	 */
	LogoutSessionRequest(ComponentMessage cm) throws Exception {
		super(cm);
		String xml = cm.getMessageText();
		Element rootElement = XmlUtils.getRootElementFromXmlString(xml);
		id = XmlUtils.getTextValueOrNull(rootElement, "ID");
		userDn = XmlUtils.getTextValueOrNull(rootElement, "USERDN");
		sessionId = XmlUtils.getTextValueOrNull(rootElement, "SESSIONID");
	}


	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("LogoutSession");
		sb.append("[");
		sb.append("id:");
		sb.append(id);
		sb.append("|userDn:");
		sb.append(userDn);
		sb.append("|sessionId:");
		sb.append(sessionId);
		sb.append("]");
		return sb.toString();
	}

}

/*
 * Parses an account lookup reply from XML into public string fields. The ID, SESSIONID and
 * MessageId values are read from the root, and the account details from inside a VALIDACCOUNT
 * child. Any failure is logged and rethrown, so no instance is created from a message that fails
 * to parse.
 */
package com.solbevo.vdi.agent.common.message;

import com.solbevo.vdi.agent.common.XmlUtils;
import com.solbevo.vdi.agent.messageserver.ComponentMessage;
import com.solbevo.vdi.logger.Logger;

import org.dom4j.Element;

public class LookupAccountInfoResponse extends BrokerAgentRequest {

	private static Logger log = Logger.getLogger(LookupAccountInfoResponse.class);

	public String id = null;
	public String sessionId = null;
	public String messageId = null;

	public String name = null;
	public String email = null;
	public String account = null;
	public String sid = null;

	LookupAccountInfoResponse(ComponentMessage cm) throws Exception {
		super(cm);
		try {
			String xml = cm.getMessageText();
			Element rootElement = XmlUtils.getRootElementFromXmlString(xml);
			id = XmlUtils.getTextValueOrNull(rootElement, "ID");
			sessionId = XmlUtils.getTextValueOrNull(rootElement, "SESSIONID");
			// This key is the mixed-case "MessageId", unlike the upper-case ID and SESSIONID
			// above.
			messageId = XmlUtils.getTextValueOrNull(rootElement, "MessageId");

			// Account, Email, Name and Sid are read from this child, not from the root, so
			// elements with the same names at root level are ignored.
			Element accountElem = XmlUtils.getChildElement(rootElement, "VALIDACCOUNT");
			account = XmlUtils.getTextValueOrNull(accountElem, "Account");
			email = XmlUtils.getTextValueOrNull(accountElem, "Email");
			name = XmlUtils.getTextValueOrNull(accountElem, "Name");
			sid = XmlUtils.getTextValueOrNull(accountElem, "Sid");
		} catch (Exception e) {
			log.error("Failed to parse LookupAccountInfoResponse: " + e.getMessage());
			throw e;
		}
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("LookupAccountInfoResponse");
		sb.append("[");
		sb.append("id:");
		sb.append(id);
		sb.append("|messageId:");
		sb.append(messageId);
		sb.append("|name:");
		sb.append(name);
		sb.append("|email:");
		sb.append(email);
		sb.append("|account:");
		sb.append(account);
		sb.append("|sid:");
		sb.append(sid);
		sb.append("|sessionId:");
		sb.append(sessionId);
		sb.append("]");
		return sb.toString();
	}

}

/*
 * Carries a lock acknowledgement read from the XML text of a component message: the ID, USERDN and
 * LOCKID values, each copied to a public field and listed in toString in that order.
 */
package com.solbevo.vdi.agent.common.message;

import com.solbevo.vdi.agent.common.XmlUtils;
import com.solbevo.vdi.agent.messageserver.ComponentMessage;

import org.dom4j.Element;

public class LockAcknowledgeRequest extends BrokerAgentRequest {
    public String id;
	public String userDn;
	public String lockId;
	
	/**
	 * All three values come from direct children of the root. The constructor is package-private,
	 * so instances are created only within this package.
	 */
	LockAcknowledgeRequest(ComponentMessage cm) throws Exception {
		super(cm);
		String xml = cm.getMessageText();
		Element rootElement = XmlUtils.getRootElementFromXmlString(xml);
		id = XmlUtils.getTextValueOrNull(rootElement, "ID");
		userDn = XmlUtils.getTextValueOrNull(rootElement, "USERDN");
		lockId = XmlUtils.getTextValueOrNull(rootElement, "LOCKID");
	}


	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("LockAcknowledgeRequest");
		sb.append("[");
		sb.append("id:");
		sb.append(id);
		sb.append("|userDn:");
		sb.append(userDn);
		sb.append("|lockId:");
		sb.append(lockId);
		sb.append("]");
		return sb.toString();
	}

}

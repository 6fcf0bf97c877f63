/*
 * Carries a single file path, read from the PATH element of the XML text in a component message,
 * and prints it in toString.
 */
package com.solbevo.vdi.agent.common.message;

import com.solbevo.vdi.agent.common.XmlUtils;
import com.solbevo.vdi.agent.messageserver.ComponentMessage;

import org.dom4j.Element;

public class GetIconsForFileRequest extends BrokerAgentRequest {

	public String path;

	GetIconsForFileRequest(ComponentMessage cm) throws Exception {
		super(cm);
		parseXmlData(cm.getMessageText());
	}

	/**
	 * Overwrites path on each call; an XmlUtilsException from parsing propagates to the caller.
	 */
	public void parseXmlData(String xml) throws XmlUtils.XmlUtilsException {
		Element rootElement = XmlUtils.getRootElementFromXmlString(xml);
		path = XmlUtils.getTextValueOrNull(rootElement, "PATH");
	}

	public String toString() {
		return "GetIconsForFileRequest [path=" + path + "]";
	}
}

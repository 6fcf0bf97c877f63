/*
 * Reads a Response message from the desktop controller into an event holding the id attribute, the
 * name attribute, the Result flag and, on failure, an ErrorReason text.
 */
package com.solbevo.vdi.agent.standalone.desktopController;

import com.solbevo.vdi.agent.common.XmlUtils;
import com.solbevo.vdi.agent.standalone.desktopTask.DesktopEventTask;
import com.solbevo.vdi.logger.Logger;

import org.dom4j.Element;

public class DesktopControllerIPCResponseEvent extends DesktopEventTask {
	private static Logger log = Logger.getLogger(DesktopControllerIPCResponseEvent.class);
	
	private int responseId;
	private String name;
	private boolean result;
	private String errorReason = null;
	
	public DesktopControllerIPCResponseEvent(Element xml, long clientId) {
		super(clientId);

		try {
			// Read in order, so a failure here leaves name null and result false, and a failure at
			// Result leaves errorReason null.
			responseId = XmlUtils.getElementIntegerAttribute(xml, "id");
			name = XmlUtils.getElementAttribute(xml, "name");
			result = XmlUtils.getBooleanValue(xml, "Result");
			// ErrorReason is looked up only when Result is false; after a successful result,
			// errorReason stays null.
			if (!result) {
				errorReason = XmlUtils.getTextValueOrNull(xml, "ErrorReason");
			}
		} catch (XmlUtils.XmlUtilsException e) {
			// Only the message is logged, without the client id, and the event is still built with
			// whatever was parsed.
			log.error(e.getMessage());
		}
	}

	public int getResponseId() {
		return responseId;
	}
	public String getName() {
		return name;
	}
	public boolean getResult() {
		return result;
	}
	public String getReason() {
		return errorReason;
	}
}

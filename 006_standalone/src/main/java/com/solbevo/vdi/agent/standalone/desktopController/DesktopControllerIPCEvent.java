/*
 * Turns a message from the desktop controller into a desktop event, or makes a bare event from a
 * type string. The XML constructor reads the "name" attribute and the first child body.
 * DesktopLogged fills the user, runtime dir, desktop type and environment map. DesktopLocked turns
 * the Locked flag into a LockedScreen or UnlockedScreen type. Any value the message did not supply
 * stays null in the getters.
 */
package com.solbevo.vdi.agent.standalone.desktopController;

import com.solbevo.vdi.agent.common.XmlUtils;
import com.solbevo.vdi.agent.standalone.desktopTask.DesktopEventTask;
import com.solbevo.vdi.agent.standalone.utility.Utils;
import com.solbevo.vdi.logger.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

public class DesktopControllerIPCEvent extends DesktopEventTask {
	private static Logger log = Logger.getLogger(DesktopControllerIPCEvent.class);
	
	private String eventType;
	private String userName;
	private String userDomain;
	private String runtimeDir;
	private String desktopType;
    private Map<String, String> desktopEnvs = null;

	/**
	 * Used for events that have no XML payload, such as the lost-controller event raised on
	 * disconnect; all other fields stay null.
	 */
	public DesktopControllerIPCEvent(String type, long clientId) {
		super(clientId);
		eventType = type;
	}
	public DesktopControllerIPCEvent(Element xml, long clientId) {
		super(clientId);
		
		try {
			String eventName = XmlUtils.getElementAttribute(xml, "name");
			Element body = XmlUtils.getChildElement(xml);
			
			// The name check ignores case, but eventType keeps the name as received, so
			// "desktoplogged" is stored in lower case.
			if (eventName.equalsIgnoreCase("DesktopLogged")) {
				eventType = eventName;
				userName = XmlUtils.getTextValue(body, "UserName");
		        userDomain = XmlUtils.getTextValue(body, "UserDomain");

		        // UserRuntimeDir and DesktopType are optional: when the element is absent the
		        // field simply stays null.
		        Element element = XmlUtils.getElement(body,"UserRuntimeDir");
	            if (element != null) {
	            	runtimeDir = XmlUtils.getTextValue(element);
	            }
		        element = XmlUtils.getElement(body,"DesktopType");
	            if (element != null) {
	            	desktopType = XmlUtils.getTextValue(element);
	            }

	            // Each child of DesktopEnvs becomes one map entry keyed by its element name; a
	            // repeated name keeps the last value, since HashMap.put replaces.
	            List<Element> envs = XmlUtils.getAllChildElements(XmlUtils.getChildElement(body, "DesktopEnvs"));
	            desktopEnvs = new HashMap<String, String>();
	            for(Element env:envs) {
	            	String key = XmlUtils.getElementName(env);
	            	String value = XmlUtils.getTextValue(env);
	            	
	            	// strip the loopback host prefix from DISPLAY
	            	if (key.equals("DISPLAY")) {
	            		value = value.replace("127.0.0.1", "");
	            	}
	            	desktopEnvs.put(key, value);
	            }
			} else if (eventName.equalsIgnoreCase("DesktopLocked")) {
				// Locked true gives eventType "LockedScreen" and false gives "UnlockedScreen"; the
				// original event name is not kept.
				boolean screenlocked = XmlUtils.getBooleanValue(body, "Locked");
				if(screenlocked)
					eventType = "LockedScreen";
				else
					eventType = "UnlockedScreen";
			} else {
				// An unknown name leaves eventType and every other field null.
				log.error(Utils.logFormat(clientId, "Unknown desktop agent ipc event type " + eventName));
			}	

		} catch (XmlUtils.XmlUtilsException e) {
			// Parsing stops at the first failure, so fields read before it keep their values and
			// later ones stay null.
			log.error(Utils.logFormat(clientId, "Failed to parse blast session event: " + Utils.printExceptionStack(e)));
		}		
	}
	
	public String getEventType() {
		return eventType;
	}
	
	public String getUserName() {
		return userName;
	}
	
	public String getUserDomain() {
		return userDomain;
	}
	
	public String getRuntimeDir() {
		return runtimeDir;
	}
	
	public String getDesktopType() {
		return desktopType;
	}
	
	/**
	 * Returns the map itself, so a caller's changes are seen by this event; null unless a
	 * DesktopLogged body was parsed up to the DesktopEnvs step.
	 */
	public Map<String, String> getDesktopEnvs() {
		return desktopEnvs;
	}
}

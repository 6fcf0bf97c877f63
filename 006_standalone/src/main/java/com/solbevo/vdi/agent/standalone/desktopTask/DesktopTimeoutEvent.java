package com.solbevo.vdi.agent.standalone.desktopTask;

/**
 * DesktopTimeoutEvent is a general event for desktop receiving a timeout notification for a specific event type. 
 */
public class DesktopTimeoutEvent extends DesktopEventTask {
	private String eventType; 
	
	/**
	 * The type string is stored as given. Null or unknown types are not rejected.
	 */
	public DesktopTimeoutEvent(String type, long desktopId) {
		super(desktopId); 
		eventType = type; 
	}
	
	public String getEventType() {
		return eventType; 
	}
}

package com.solbevo.vdi.agent.standalone.desktopTask;

/**
 * The base class of events that is processed asynchronously by the desktop handler. 
 */
public class DesktopEventTask {
	
	private long desktopId; 
	private boolean concurrent; 
	
	public DesktopEventTask() {
		concurrent = false; 
		desktopId = 0;
	}
	
	public DesktopEventTask(long desktopId) {
		concurrent = false; 
		this.desktopId = desktopId;
	}
	
	protected void setDesktopId(long desktopId) {
		this.desktopId = desktopId; 
	}
	
	public long getDesktopId() {
		return desktopId; 
	}
	/**
	 * This is always false here, because the field is private and nothing in this class changes
	 * it. The no-argument constructor leaves desktopId at 0.
	 */
	public boolean isConcurrent() {
		return concurrent; 
	}
}

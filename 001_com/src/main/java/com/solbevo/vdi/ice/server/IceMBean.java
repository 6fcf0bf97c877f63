package com.solbevo.vdi.ice.server;

/**
 * JMXServer calls startServer by name with a single java.lang.String signature, so that parameter
 * list must stay as it is.
 */
public interface IceMBean {
	
	public void startServer(String logDirectory);
	
	public String statusServer();
	
	public void stopServer();
	
	public String getStats();
	
	public String querySessions();
	
	public void killSession(String viewId);
	
	public String broadcastMessage(String messageString);
	
	/**
	 * Calls the garbage collector. For debugging 
	 */
	public String forceGC();

	/** 
	 * Returns a report of the allocated resources.
	 */
	public String displayAllocatedResources();

	/** 
	 * Returns whether resource tracking is enabled.
	 */
	public Boolean getTrackResources();

	/** 
	 * Enables or disables resource tracking.
	 */
	public void setTrackResources(Boolean trackResourcesEnabled);
	
}

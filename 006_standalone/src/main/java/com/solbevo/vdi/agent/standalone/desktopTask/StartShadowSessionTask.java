/*
 * Holds a shadow session request with the default timeout. The request goes to the base
 * constructor without a cast, so it is already a base request type. It also keeps its specific
 * type for getRequest and getUserName.
 */
package com.solbevo.vdi.agent.standalone.desktopTask;

import com.solbevo.vdi.agent.common.message.StartShadowSessionRequest;
import com.solbevo.vdi.agent.standalone.DesktopHandler;

/**
 * StartShadowSessionTask is a general event for desktop receiving a shadow request.
 */
public class StartShadowSessionTask extends DesktopRequestTask {
	private static final String START_SHADOW_SESSION = "START_SHADOW_SESSION"; 
	private StartShadowSessionRequest request; 
	
	public StartShadowSessionTask(DesktopHandler handler,
			StartShadowSessionRequest sssr) {
		super(handler, sssr);
		this.request = sssr;
	}
	
	public StartShadowSessionRequest  getRequest() {
		return request;
	}
	public String getUserName() {
		// Reads the field straight from the stored request, which may be null.
		return request.userName;
	}
	
}

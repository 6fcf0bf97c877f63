package com.solbevo.vdi.agent.vadc.request;

/**
 * The bean class of UnlockSession xml api JMS request
 *
 */
public class UnlockSessionRequest extends XmlApiJmsRequest {
		
	/**
	 * Has no fields of its own, so only ID and COMMAND are serialized.
	 */
	public UnlockSessionRequest() {
		id = "UnlockSession";
		command = "UnlockSession";
	}
	
}

/*
 * Produces LogoutSession command XML: it checks the user DN and session id, serializes the public
 * fields, then inserts the NDC context block.
 */
package com.solbevo.vdi.agent.vadc.request;

import com.solbevo.vdi.logger.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * The bean class of LogoutSession xml api JMS request
 *
 */
public class LogoutSessionRequest extends XmlApiJmsRequest {
	
	private static Logger log = Logger.getLogger(LogoutSessionRequest.class);
	
	public String userdn = "";
	public String sessionid = "";
	/**
	 * Private, so getXmlTree's walk over public fields skips it; it is set through setNdcContext.
	 */
	private String ndc_context = "";
	
	public LogoutSessionRequest() {
		id = "LogoutSession";
		command = "LogoutSession";
	}
	
	public void setNdcContext(String context) { ndc_context = context; }
	
	@Override
	public String getXmlString() {
		
		// The check runs first, so no NDC insertion happens on incomplete input.
		if(StringUtils.isEmpty(userdn) || StringUtils.isEmpty(sessionid)) {
			log.error("Missing attribues for logout session request");
			return null;
		}
		
		return appendNdcContext(super.getXmlString(), ndc_context);
	}
	
}

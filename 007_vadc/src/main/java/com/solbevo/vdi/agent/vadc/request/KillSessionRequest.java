/*
 * Produces KillSession command XML with USERDN and SESSIONID elements; both fields must be
 * non-empty or no XML is built.
 */
package com.solbevo.vdi.agent.vadc.request;

import com.solbevo.vdi.logger.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * The bean class of KillSession xml api JMS request
 *
 */
public class KillSessionRequest extends XmlApiJmsRequest {
	
	private static Logger log = Logger.getLogger(KillSessionRequest.class);
	
	public String userdn = "";
	public String sessionid = "";
	
	public KillSessionRequest() {
		id = "KillSession";
		command = "KillSession";
	}
	
	@Override
	public String getXmlString() {
		
		// StringUtils.isEmpty treats null and "" alike, so either missing value yields null after
		// logging.
		if(StringUtils.isEmpty(userdn) || StringUtils.isEmpty(sessionid)) {
			log.error("Missing attribues for kill session request");
			return null;
		}
		
		return super.getXmlString();
	}
	
}

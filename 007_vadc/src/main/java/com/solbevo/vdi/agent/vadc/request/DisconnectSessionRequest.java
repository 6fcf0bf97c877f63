/*
 * Produces DisconnectSession command XML from the public fields, and refuses to build it unless
 * the user DN and session id are set.
 */
package com.solbevo.vdi.agent.vadc.request;

import com.solbevo.vdi.logger.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * The bean class of DisconnectSession xml api JMS request
 *
 */
public class DisconnectSessionRequest extends XmlApiJmsRequest {
	
	private static Logger log = Logger.getLogger(DisconnectSessionRequest.class);
	
	public String userdn = "";
	public String sessionid = "";
	public String connectionid = "";
	public String disconnectreason = "";
	
	public DisconnectSessionRequest() {
		id = "DisconnectSession";
		command = "DisconnectSession";
	}
	
	@Override
	public String getXmlString() {
		
		// connectionid and disconnectreason are optional and are simply left out of the XML when
		// empty; the caller gets null here.
		if(StringUtils.isEmpty(userdn) || StringUtils.isEmpty(sessionid)) {
			log.error("Missing attribues for disconnect session request");
			return null;
		}
		
		return super.getXmlString();
	}
	
}

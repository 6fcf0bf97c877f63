/*
 * Produces LockAcknowledged command XML from the user DN and lock id, and returns null if either
 * is missing.
 */
package com.solbevo.vdi.agent.vadc.request;

import com.solbevo.vdi.logger.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * The bean class of LockAcknowledged xml api JMS request
 *
 */
public class LockAcknowledgeRequest extends XmlApiJmsRequest {
	
	private static Logger log = Logger.getLogger(LockAcknowledgeRequest.class);
	
	public String userdn = "";
	public String lockid = "";
	
	public LockAcknowledgeRequest() {
		id = "LockAcknowledged";
		command = "LockAcknowledged";
	}
	
	@Override
	public String getXmlString() {
		
		// Checked before building, so an incomplete acknowledgement is never serialized; null and
		// empty are both rejected.
		if(StringUtils.isEmpty(userdn) || StringUtils.isEmpty(lockid)) {
			log.error("Missing attribues for lock acknowledge request");
			return null;
		}
		
		return super.getXmlString();
	}
	
}

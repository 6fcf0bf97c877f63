/*
 * Produces StartShadowSession command XML from the user and protocol fields, requires a user DN
 * and user name, then inserts the NDC context block after the root tag.
 */
package com.solbevo.vdi.agent.vadc.request;

import com.solbevo.vdi.logger.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * The bean class of StartShadowSession xml api JMS request
 *
 */
public class StartShadowSessionRequest extends XmlApiJmsRequest {
	
	private static Logger log = Logger.getLogger(StartShadowSessionRequest.class);
	
	/**
	 * Private, so it stays out of the public-field walk and is added only through
	 * appendNdcContext.
	 */
	private String ndc_context = "";
	public String userdn = "";
	public String username = "";
	public String domainname = "";
	public String protocol__NAME = "BLAST";
	public String brokerusersid = "";
	public String sessionguid = "";
	
	public StartShadowSessionRequest() {
		id = "StartShadowSession";
		command = "StartShadowSession";
	}

	public void setNdcContext(String context) { ndc_context = context; }
	
	@Override
	public String getXmlString() {
		
		// domainname, brokerusersid and sessionguid are optional and are left out when empty.
		if(StringUtils.isEmpty(userdn)  || StringUtils.isEmpty(username)) {
			log.error("Missing attribues for start shadow session request");
			return null;
		}
		
        return appendNdcContext(super.getXmlString(), ndc_context);
	}
}

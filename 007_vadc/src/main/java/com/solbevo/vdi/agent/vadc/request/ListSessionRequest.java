/*
 * Produces ListSessions command XML, and renames the wantsids element tag when that flag is
 * "True".
 */
package com.solbevo.vdi.agent.vadc.request;

import org.apache.commons.lang3.StringUtils;

/**
 * The bean class of ListSessions xml api JMS request
 *
 */
public class ListSessionRequest extends XmlApiJmsRequest {
	
	public String wantsids = "False";
	public String includeasyncsessions = "False";
	
	public ListSessionRequest() {
		id = "ListSessions";
		command = "ListSessions";
	}
	
	@Override
	public String getXmlString() {
        String message = super.getXmlString();
       
        // The match is case-sensitive, so only exactly "True" triggers the rename; replaceAll
        // rewrites every WANTSIDS occurrence, giving <wantSids>True</wantSids>.
        if(StringUtils.compare(wantsids, "True") == 0) {
        	message = message.replaceAll("WANTSIDS", "wantSids");
        }

		return message;
	}
	
}

/*
 * Produces GetIconsForFile command XML carrying one PATH element, or null when no path was set.
 */
package com.solbevo.vdi.agent.vadc.request;

import com.solbevo.vdi.logger.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * The bean class of GetIconsForFile xml api JMS request
 *
 */
public class GetIconsForFileRequest extends XmlApiJmsRequest {
	
	private static Logger log = Logger.getLogger(GetIconsForFileRequest.class);
	
	public String path = "";
	
	public GetIconsForFileRequest() {
		id = "GetIconsForFile";
		command = "GetIconsForFile";
	}
	
	@Override
	public String getXmlString() {
		
		// Null and empty both count as missing; the error is logged and null is returned.
		if(StringUtils.isEmpty(path)) {
			log.error("Missing path for get icons for file request");
			return null;
		}
		
		return super.getXmlString();
	}
	
}

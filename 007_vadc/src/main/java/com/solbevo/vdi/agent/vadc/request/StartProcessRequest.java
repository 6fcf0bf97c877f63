/*
 * Produces StartProcess command XML for a session; when file paths are given, it swaps the
 * placeholder APPCUSTOMIZEDPARAMS value for an element listing each path.
 */
package com.solbevo.vdi.agent.vadc.request;

import com.solbevo.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.DocumentHelper;

/**
 * The bean class of StartProcess xml api JMS request
 *
 */
public class StartProcessRequest extends XmlApiJmsRequest {
	
	private static Logger log = Logger.getLogger(StartProcessRequest.class);
	
	
	public String sessionid = "";
	public String userdn = "";
	/**
	 * The __ separator puts these under an APPLICATION element as <VALUE NAME="APPID"> and so on.
	 */
	public String application__APPID = "";
	public String application__APPSTARTDIR = "";
	public String application__APPARGUMENTS = "";
	public String application__APPMAXIMIZED = "";
	public String application__APPEXECUTABLE = "";
	/**
	 * The non-empty placeholder makes sure a matching VALUE element exists for getXmlString to
	 * replace.
	 */
	public String application__APPCUSTOMIZEDPARAMS = "fakeFilePath";

	private List<String> filePaths = new ArrayList<String>();
	
	public StartProcessRequest() {
		id = "StartProcess";
		command = "StartProcess";
	}
	
	/**
	 * Stores the caller's list itself; getXmlString reads it later.
	 */
	public void setFilePaths(List<String> filePaths) {
		this.filePaths = filePaths;
	}
	
	@Override
	public String getXmlString() {
		
		if(StringUtils.isEmpty(userdn) || StringUtils.isEmpty(sessionid)) {
			log.error("Missing attribues for start process request");
			return null;
		}
		
        String message = super.getXmlString();
        if(!filePaths.isEmpty()) {
    		String sFilePaths = "";
			// For example, paths a and b give <VALUE>a</VALUE><VALUE>b</VALUE>; dom4j escapes
			// special characters in each path.
			for (String path : filePaths) 
				sFilePaths  = sFilePaths + DocumentHelper.createElement("VALUE").addText(path).asXML();
        	
        	// replace the placeholder value with the actual file paths
        	message = message.replace("<VALUE NAME=\"APPCUSTOMIZEDPARAMS\">fakeFilePath</VALUE>", 
        			"<APPCUSTOMIZEDPARAMS>" + sFilePaths + "</APPCUSTOMIZEDPARAMS>");
		}
		
		return message;
	}
	
}

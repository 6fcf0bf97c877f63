/*
 * Produces StartSession command XML for a desktop or application session. The tree is built from
 * the public fields, and the APPLICATION group is dropped for DESKTOP sessions. Underscored parts
 * of field names are then rewritten into dotted names in the serialized text. For APPLICATION
 * sessions with file paths, the placeholder APPCUSTOMIZEDPARAMS entry is swapped for a list of
 * path values.
 */
package com.solbevo.vdi.agent.vadc.request;

import com.solbevo.vdi.agent.common.XmlUtils;
import com.solbevo.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * The bean class of StartSession xml api JMS request
 *
 */
public class StartSessionRequest extends XmlApiJmsRequest {
	
	private static Logger log = Logger.getLogger(StartSessionRequest.class);
	
	public String locationid = "";
	public String connectionid = "";
	/**
	 * Goes under a PROTOCOL element as <VALUE NAME="NAME">BLAST</VALUE>; it must be non-empty for
	 * the request to build.
	 */
	public String protocol__NAME = "BLAST";
	public String protocol__EXTERNALPORT = "";
	public String userdn = "";
	public String userguid = "";
	public String username = "";
	public String password = "";
	public String domainname = "";
	public String brokerusersid = "";
	/**
	 * Chooses the output shape: "DESKTOP" drops the APPLICATION group, and "APPLICATION" allows
	 * file-path substitution; other values keep the group with its placeholder.
	 */
	public String sessiontype = "DESKTOP";
	public String smartcardpin = "";
	public String smartcardreader = "";
	public String smartcarddomain = "";
	/**
	 * Non-empty defaults such as this one are emitted even when the caller never sets them.
	 */
	public String sessionttl = "0";
	public String collaborationenabled = "false";
	public String externalblastport = "";
	/**
	 * Each clientinfo__ field becomes a VALUE entry named after the part that follows __; its
	 * Mouse_, Keyboard_ and Displays_ prefixes are later turned into dotted names.
	 */
	public String clientinfo__Device_UUID = "";
	public String clientinfo__Broker_Farm_ID = "";
	public String clientinfo__LoggedOn_Username = "";
	public String clientinfo__TZID = "";
	public String clientinfo__Mouse_NumButtons = "2";
	public String clientinfo__Broker_Gateway_IP_Address = "";
	public String clientinfo__Broker_GatewayType = "";
	public String clientinfo__Broker_GatewayHost = "";
	public String clientinfo__Keyboard_ScanCodeMode = "1";
	public String clientinfo__IP_Address = "";
	public String clientinfo__Machine_Name = "";
	public String clientinfo__Mouse_SampleRate = "";
	public String clientinfo__Keyboard_Layout = "";
	public String clientinfo__Language = "en-US";
	public String clientinfo__Mouse_Identifier = "";
	public String clientinfo__Broker_DNS_Name = "";
	public String clientinfo__Displays_Number = "";
	public String clientinfo__Machine_DistinguishedName = "";
	public String clientinfo__Client_ID = "";
	public String clientinfo__Broker_URL = "";
	public String clientinfo__Client_Version = "";
	public String clientinfo__Keyboard_NumKeys = "";
	public String clientinfo__LoggedOn_Domainname = "";
	public String clientinfo__Keyboard_NumFuncKeys = "";
	public String clientinfo__Keyboard_KeyDelayToRepeat = "";
	public String clientinfo__Machine_Domain = "";
	public String clientinfo__Displays_Topology = "{640,480,0,0,32,1}";
	public String clientinfo__Keyboard_SubType = "0";
	public String clientinfo__Machine_FQDN = "";
	public String clientinfo__Keyboard_Type = "";
	public String clientinfo__Broker_Tunneled = "false";
	public String clientinfo__Windows_Timezone = "";
	public String clientinfo__Displays_TopologyV2 = "{640,480,0,0,32,1,120}";
	public String clientinfo__Displays_TopologyV3 = "{640,480,0,0,32,1,120,0}";
	public String clientinfo__Type = "Windows";
	public String clientinfo__Keyboard_KeyRepeatRate = "";
	public String clientinfo__Keyboard_Language = "";
	public String clientinfo__Broker_UserName = "";
	public String clientinfo__Launch_ID = "";
	public String clientinfo__Keyboard_NumIndicators = "3";
	public String clientinfo__Broker_Remote_IP_Address = "";
	public String clientinfo__Broker_DomainName = "";
	public String clientinfo__Launch_SessionType = "";
	public String clientinfo__Broker_Request_Path = "";
	public String clientinfo__LoggedOn_FQDN = "";
	public String clientinfo__MAC_Address = "";
	public String clientinfo__Displays_SystemDpi = "";
	public String clientinfo__Broker_GatewayLocation = "";
	public String clientinfo__MDMDeviceID = "";
	public String policies__allowUSB = "True";
	public String policies__allowMMR = "False";
	public String application__APPID = "";
	public String application__APPSTARTDIR = "";
	public String application__APPARGUMENTS = "";
	public String application__APPMAXIMIZED = "";
	public String application__APPEXECUTABLE = "";
	/**
	 * A placeholder that keeps a VALUE entry named APPCUSTOMIZEDPARAMS in the XML, so getXmlString
	 * can find and replace it.
	 */
	public String application__APPCUSTOMIZEDPARAMS = "fakeFilePath";

	private List<String> filePaths = new ArrayList<String>();
	
	public StartSessionRequest() {
		id = "StartSession";
		command = "StartSession";
	}
	
	/**
	 * Keeps a reference to the given list, which is only consulted for APPLICATION sessions.
	 */
	public void setAppFilePaths(List<String> filePaths) {
		this.filePaths = filePaths;
	}
	
	@Override
	public String getXmlString() {
		
		// Any of these five being null or empty aborts with a logged error and a null result.
		if(StringUtils.isEmpty(connectionid) || StringUtils.isEmpty(userdn) || 
				StringUtils.isEmpty(username) || StringUtils.isEmpty(protocol__NAME) || 
				StringUtils.isEmpty(sessiontype)) {
			log.error("Missing attribues for start session request");
			return null;
		}
		
		// Calls getXmlTree directly rather than super.getXmlString, so the tree can be pruned
		// before it is serialized.
		Element root = getXmlTree();
		if(StringUtils.compare(sessiontype, "DESKTOP") == 0)
			root.element("APPLICATION").detach();
		String message = XmlUtils.toString(root);
		
		// properly named mouse, keyboard, and display elements
        message = message.replaceAll("NAME=\"Mouse_", "NAME=\"Mouse.");
        message = message.replaceAll("NAME=\"Keyboard_", "NAME=\"Keyboard.");
        message = message.replaceAll("NAME=\"Displays_", "NAME=\"Displays.");

        
        // Only APPLICATION sessions with paths get the substitution; DESKTOP already lost the
        // placeholder along with its APPLICATION group, and every other case keeps it.
        if(StringUtils.compare(sessiontype, "APPLICATION") == 0 && !filePaths.isEmpty()) {
    		String sFilePaths = "";
			for (String path : filePaths) 
				sFilePaths  = sFilePaths + DocumentHelper.createElement("VALUE").addText(path).asXML();
        	
        	// Must match the serialized placeholder exactly; if it does not, the message is
        	// returned unchanged.
        	message = message.replace("<VALUE NAME=\"APPCUSTOMIZEDPARAMS\">fakeFilePath</VALUE>", 
        			"<APPCUSTOMIZEDPARAMS>" + sFilePaths + "</APPCUSTOMIZEDPARAMS>");
		}
		
		return message;
	}
}

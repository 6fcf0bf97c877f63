/*
 * Builds the XML request strings that BlastIPCHandler sends to the blast server. Every request is
 * a single Request root element with a numeric id and a name attribute, and all but ExitServer and
 * SetLogLevel also carry desktopid. Each method serializes its element with XmlUtils.toString.
 * Three methods share the StartSession name and differ only by sessiontype, 0, 1 or 2. Only the
 * type 0 request carries a BlastWorker child with the worker path and parameters. The nested enum
 * supplies the numeric closeReason for disconnect requests.
 */
package com.solbevo.vdi.agent.standalone.blastServer;

import com.solbevo.vdi.agent.common.XmlUtils;
import com.solbevo.vdi.logger.Logger;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class BlastIPCRequestFactory {	
	private static Logger log = Logger.getLogger(BlastIPCRequestFactory.class);

	/**
	 * Each constant stores an explicit code that getValue returns, and that code, not the ordinal,
	 * is what goes on the wire. For example, VDPCONNECT_SUCCESS has ordinal 1 but sends 0. Codes
	 * run from -1 to 28 without gaps, then 30 and 100. No constant has code 29.
	 */
	public enum VDPConnectionResult {
	    VDPCONNECT_INVALID (-1),
	    VDPCONNECT_SUCCESS (0),
	    VDPCONNECT_FAILURE (1),
	    VDPCONNECT_TIMEOUT (2),
	    VDPCONNECT_REJECTED (3),
	    VDPCONNECT_NETWORK_FAILURE (4),
	    VDPCONNECT_CONNECTION_LOST (5),
	    VDPCONNECT_SERVER_DISCONNECTED (6),
	    VDPCONNECT_SERVER_ERROR (7),
	    VDPCONNECT_DISPLAY_NOT_ENOUGH_MEM (8),  // Not enough guest memory
	    VDPCONNECT_RESULT_UNSPECIFIED (9),

	    VDPCONNECT_SERVER_DISCONNECTED_EXPIRED               (10),
	    VDPCONNECT_SERVER_DISCONNECTED_MANUAL_LOGOUT         (11),
	    VDPCONNECT_SERVER_DISCONNECTED_ADMIN_MANUAL          (12),
	    VDPCONNECT_SERVER_DISCONNECTED_RECONNECT             (13),

	    VDPCONNECT_SERVER_SVGA_DRIVER_INCOMPATIBLE (14),

	    // T E R A - S P E C I F I C   R E S U L T S
	    VDPCONNECT_TERA_DISCONNECT_HOST_DRIVER_MANUAL_USER_DISCONNECT (15),
	    VDPCONNECT_TERA_DISCONNECT_HOST_DRIVER_INCOMPATIBLE_DRIVER_VERSION (16),

	    VDPCONNECT_ENCRYPTION_MISMATCH (17),

	    VDPCONNECT_SERVER_DISCONNECTED_AES_DISABLED_LOCALLY (18),

	   // 19 to 20 are security certificate error
	    VDPCONNECT_CERTIFICATE_REJECTED_INVALID (19),
	    VDPCONNECT_CERTIFICATE_REJECTED_LEGACY (20),
	    
	    VDPCONNECT_SECURITY_FAILED_AT_FULL (21),
	   
	    // DNS RESOLUTION FAILED ERROR
	    VDPCONNECT_HOSTNAME_NOT_RESOLVABLE (22),
	    
	    //Client should disconnect without logoff
	    VDPCONNECT_USER_INIT_DISCONNECT (23),
	    //Client should disconnect with logoff
	    VDPCONNECT_USER_INIT_DISCONNECTANDLOGOFF (24),
	    //Client should reset
	    VDPCONNECT_USER_INIT_RESET (25),
	    
	    VDPCONNECT_CLIENT_SHOULD_DISCONNECT (26),
	    
	    VDPCONNECT_GENERIC_LOGOUT (27),
	    VDPCONNECT_GENERIC_APP_SHUTDOWN_RESTART (28),

	    // Shadow session related errors
	    VDPCONNECT_SERVER_SHADOW_SESSION_ENDED (30),

	    VDPCONNECT_MAX (100);
	    
	    /**
	     * Kept as a long so that it can be written straight into the closeReason attribute through
	     * String.valueOf.
	     */
	    private long reasonCode;

	    private VDPConnectionResult(long reasonCode){
	        this.reasonCode = reasonCode;
	    }
	    
	    public long getValue(){
	        return this.reasonCode;
	    }  
	}

	/**
	 * The result is a Request element with a BlastWorker child holding ProcessPath, whose text is
	 * workerPath. When workerPath is non-null, BlastWorker also holds a Params element with one
	 * Param per list entry, in list order. For example, the list "-a", "-b" gives two Param
	 * children. The list must be non-null in that case, because the loop iterates it. An empty
	 * list gives an empty Params element.
	 */
	public static String BlastStartSessionRequest(long reqId, long desktopId, String vAuth, String workerPath, String topology, List<String> listParams) {
		Element xmlRequest = DocumentHelper.createElement("Request");
		xmlRequest.addAttribute("id", String.valueOf(reqId));
		xmlRequest.addAttribute("name", "StartSession");
		xmlRequest.addAttribute("desktopid", String.valueOf(desktopId));
		// Type 0 is the only session type whose request gets a BlastWorker child.
		xmlRequest.addAttribute("sessiontype", String.valueOf(0));
		xmlRequest.addAttribute("vauth", vAuth);		
		// Topology attribute is only added when one is given.
		if (!StringUtils.isEmpty(topology)) {
			xmlRequest.addAttribute("topology", topology);
		}		
		
		Element blastWorkersEle = DocumentHelper.createElement("BlastWorker");	
		Element processPathEle = DocumentHelper.createElement("ProcessPath");
		processPathEle.setText(workerPath);
		blastWorkersEle.add(processPathEle);
		
		if(workerPath != null) {		
			Element paramsEle = DocumentHelper.createElement("Params");
			for(String parm : listParams) {
				Element param = paramsEle.addElement("Param");
				param.addText(parm);
			}
			
			blastWorkersEle.add(paramsEle);
		}				
		
		xmlRequest.add(blastWorkersEle);
		
		return XmlUtils.toString(xmlRequest);
	}
	
	public static String BlastStartShadowSessionRequest(long reqId, long desktopId, String vAuth, String workerPath, List<String> listParams) {
		Element xmlRequest = DocumentHelper.createElement("Request");
		xmlRequest.addAttribute("id", String.valueOf(reqId));
		xmlRequest.addAttribute("name", "StartSession");
		xmlRequest.addAttribute("desktopid", String.valueOf(desktopId));
		xmlRequest.addAttribute("sessiontype", String.valueOf(1));

		xmlRequest.addAttribute("vauth", vAuth);		
		
		return XmlUtils.toString(xmlRequest);
	}
	
	public static String BlastStartRecorderSessionRequest(long reqId, long desktopId, String vAuth, String workerPath, List<String> listParams) {
		Element xmlRequest = DocumentHelper.createElement("Request");
		xmlRequest.addAttribute("id", String.valueOf(reqId));
		xmlRequest.addAttribute("name", "StartSession");
		xmlRequest.addAttribute("desktopid", String.valueOf(desktopId));
		xmlRequest.addAttribute("sessiontype", String.valueOf(2));
		xmlRequest.addAttribute("vauth", vAuth);		
		
		return XmlUtils.toString(xmlRequest);
	}
	
	/**
	 * Sends the name DisconnectSession. The reason must be non-null because its getValue is
	 * called. For example, VDPCONNECT_CONNECTION_LOST produces closeReason="5".
	 */
	public static String BlastTerminateSessionRequest(long reqId, long desktopId, long connectionId, VDPConnectionResult reason) {
		Element xmlRequest = DocumentHelper.createElement("Request");
		xmlRequest.addAttribute("id", String.valueOf(reqId));
		xmlRequest.addAttribute("name", "DisconnectSession");
		xmlRequest.addAttribute("desktopid", String.valueOf(desktopId));
		xmlRequest.addAttribute("connectionid", String.valueOf(connectionId));
		xmlRequest.addAttribute("closeReason", String.valueOf(reason.getValue()));
		
		return XmlUtils.toString(xmlRequest);
	}
	
	/**
	 * String.valueOf writes the flag as the text true or false.
	 */
	public static String BlastDestroySessionRequest(long reqId, long desktopId, boolean isForce) {
		Element xmlRequest = DocumentHelper.createElement("Request");
		xmlRequest.addAttribute("id", String.valueOf(reqId));
		xmlRequest.addAttribute("name", "DestroySession");
		xmlRequest.addAttribute("desktopid", String.valueOf(desktopId));
		xmlRequest.addAttribute("isForce", String.valueOf(isForce));
		return XmlUtils.toString(xmlRequest);
	}
	
	/**
	 * Carries no desktopid. BlastIPCResponseEvent matches this by skipping desktopid for an
	 * ExitServer response and using 0.
	 */
	public static String BlastExitServerRequest(long reqId) {
		Element xmlRequest = DocumentHelper.createElement("Request");
		xmlRequest.addAttribute("id", String.valueOf(reqId));
		xmlRequest.addAttribute("name", "ExitServer");	
		
		return XmlUtils.toString(xmlRequest);
	}
	
	/**
	 * The allow-input flag is written as the text true or false, next to the vauth that it applies
	 * to.
	 */
	public static String BlastAllowInputRequest(long reqId, long desktopId, String vauth, boolean isAllowInput) {
		Element xmlRequest = DocumentHelper.createElement("Request");
		xmlRequest.addAttribute("id", String.valueOf(reqId));
		xmlRequest.addAttribute("name", "AllowInput");
		xmlRequest.addAttribute("desktopid", String.valueOf(desktopId));
		xmlRequest.addAttribute("vauth", vauth);	
		xmlRequest.addAttribute("isAllowInput", String.valueOf(isAllowInput));	
		return XmlUtils.toString(xmlRequest);
	}
	
	/**
	 * Identifies the session by desktop id and the vauth string to revoke.
	 */
	public static String BlastRevokeVAuthRequest(long reqId, long desktopId,String vauth) {
		Element xmlRequest = DocumentHelper.createElement("Request");
		xmlRequest.addAttribute("id", String.valueOf(reqId));
		xmlRequest.addAttribute("name", "RevokeVAuth");
		xmlRequest.addAttribute("desktopid", String.valueOf(desktopId));
		xmlRequest.addAttribute("vauth", vauth);	
		return XmlUtils.toString(xmlRequest);
	}
	
	/**
	 * Unlike the other requests, the level name goes in the text of a nested SetLogLevel/Level
	 * element, not in an attribute, and there is no desktopid.
	 */
	public static String SetLogLevelRequest(long reqId, String logLevelName) {
		Element xmlRequest = DocumentHelper.createElement("Request");
		xmlRequest.addAttribute("id", String.valueOf(reqId));
		xmlRequest.addAttribute("name", "SetLogLevel");
		Element logLevelEle = xmlRequest.addElement("SetLogLevel");
		logLevelEle.addElement("Level").setText(logLevelName);
		return XmlUtils.toString(xmlRequest);
	}
}

/*
 * Represents one notification from the blast server as a desktop event task, built either from a
 * parsed Notify XML element or directly from values. The XML constructor reads the event name and
 * desktop id first, then reads only the attributes that belong to that kind of event. Fields it
 * does not read keep their Java defaults of null or 0. Parse failures are logged, not thrown, so a
 * caller can receive a partly filled event.
 */
package com.solbevo.vdi.agent.standalone.blastServer;

import com.solbevo.vdi.agent.common.XmlUtils;
import com.solbevo.vdi.agent.standalone.desktopTask.DesktopEventTask;
import com.solbevo.vdi.agent.standalone.utility.Utils;
import com.solbevo.vdi.logger.Logger;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Element;

public class BlastIPCEvent extends DesktopEventTask{
   	private static Logger log = Logger.getLogger(BlastIPCEvent.class);
    private String eventType;    
    private long connectionId;
    private long connectionType;
    private String vauth;
    private int tcpPort;
    private int udpPort;
    
    /**
     * Event names are compared case-insensitively. SessionReady and RecordingSessionReady read
     * vauth and the TCP and UDP ports, SessionConnected and SessionDisconnected read vauth, the
     * connection id and the connection type, and SessionRegainControl reads only the connection
     * id. Any other name leaves all of these fields at their defaults. The desktop id is read
     * before the branch, so a failure there skips every per-event field.
     */
    public BlastIPCEvent(Element xml) {        
        try {
            this.eventType = XmlUtils.getElementAttribute(xml, "name");
            this.setDesktopId(XmlUtils.getElementLongAttribute(xml, "desktopid"));

            if (StringUtils.equalsIgnoreCase(eventType, "SessionReady")) {
                this.vauth = XmlUtils.getElementAttribute(xml, "vauth");  
                this.tcpPort = XmlUtils.getElementIntegerAttribute(xml, "tcpPort");
                this.udpPort = XmlUtils.getElementIntegerAttribute(xml, "udpPort");             
            } else if (StringUtils.equalsIgnoreCase(eventType, "RecordingSessionReady")) {
                this.vauth = XmlUtils.getElementAttribute(xml, "vauth");  
                this.tcpPort = XmlUtils.getElementIntegerAttribute(xml, "tcpPort");
                this.udpPort = XmlUtils.getElementIntegerAttribute(xml, "udpPort");   
            } else if (StringUtils.equalsIgnoreCase(eventType, "SessionConnected")) {
                this.vauth = XmlUtils.getElementAttribute(xml, "vauth");  
                this.connectionId = XmlUtils.getElementLongAttribute(xml, "connectionid");
                this.connectionType = XmlUtils.getElementLongAttribute(xml, "connectiontype");
            } else if (StringUtils.equalsIgnoreCase(eventType, "SessionDisconnected")) {
                this.vauth = XmlUtils.getElementAttribute(xml, "vauth");  
                this.connectionId = XmlUtils.getElementLongAttribute(xml, "connectionid");
                this.connectionType = XmlUtils.getElementLongAttribute(xml, "connectiontype");
            } else if (StringUtils.equalsIgnoreCase(eventType, "SessionRegainControl")) {
                this.connectionId = XmlUtils.getElementLongAttribute(xml, "connectionid");
            }
        } catch (XmlUtils.XmlUtilsException e) {        	
            log.error("Failed to parse blast session event: " + Utils.printExceptionStack(e));
        }   
    }
    
    /**
     * The desktop id goes to the super constructor instead of the setter. The connection type and
     * both ports stay 0 for events built this way.
     */
    public BlastIPCEvent(String eventType, long desktopId, long connectionId, String vauth) {
    	super(desktopId);
        this.eventType = eventType;
        this.connectionId = connectionId;
        this.vauth = vauth;
	}

	public String getEventType() {
	      return this.eventType;
	} 
	
	public long getConnectionId() {
	      return this.connectionId;
	}

	public long getConnectionType() {
		return this.connectionType;
	}
	
	public String getVauth() {
		return this.vauth;
	}
	
	public int getTcpPort() {
		return this.tcpPort;
	}

	public int getUdpPort() {
		return this.udpPort;
	}


}

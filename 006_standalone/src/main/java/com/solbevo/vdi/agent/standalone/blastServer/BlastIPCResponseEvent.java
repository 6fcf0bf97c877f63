/*
 * Parses the blast server's reply to a request into a desktop event task. It reads id, name and
 * desktopid, the last except for ExitServer, which gets 0. It then reads the boolean result and,
 * only when that is false, the text of an ErrorReason child. Unlike BlastIPCEvent, any XmlUtils
 * failure is rethrown as IllegalArgumentException, so every constructed object has had all its
 * required reads succeed. getDesktopId is overridden to return the field read here.
 */
package com.solbevo.vdi.agent.standalone.blastServer;

import com.solbevo.vdi.agent.common.XmlUtils;
import com.solbevo.vdi.agent.standalone.desktopTask.DesktopEventTask;
import com.solbevo.vdi.logger.Logger;

import org.dom4j.Element;

public class BlastIPCResponseEvent extends DesktopEventTask{
	private static Logger log = Logger.getLogger(BlastIPCResponseEvent.class);
    private int responseId;    
    private long desktopId;
    private String name;
    private boolean result;
    private String errorReason;

    public BlastIPCResponseEvent(Element xml) {        
        try {
            this.responseId =XmlUtils.getElementIntegerAttribute(xml, "id");
            this.name = XmlUtils.getElementAttribute(xml, "name");
            // The comparison is case-insensitive, so exitserver is treated the same way.
            if(!this.name.equalsIgnoreCase("ExitServer")) {    
            		this.desktopId = XmlUtils.getElementLongAttribute(xml, "desktopid");
            } else {
            	this.desktopId = 0;
            }

            this.result = XmlUtils.getElementBooleanAttribute(xml, "result");
            // On success errorReason is set to null explicitly, so getReason returns non-null text
            // only for failed responses.
            if(!this.result) {
            	this.errorReason = XmlUtils.getTextValueOrNull(xml, "ErrorReason");
            } else {
            	this.errorReason = null;
            }
            
        } catch (XmlUtils.XmlUtilsException e) {  
            // The message is logged and the malformed response is rejected.
            log.error(e.getMessage());
            throw new IllegalArgumentException(e.getMessage(), e);
        }       
    }
    
    @Override
	public long getDesktopId() {
		return desktopId;
	}

	public int getResponseId() {
	      return this.responseId;
	}
	
	public String getName() {
	      return this.name;
	}
	
	public boolean getResult() {
	      return this.result;
	}

	public String getReason() {
		return this.errorReason;
	}
}

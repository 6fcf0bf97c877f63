package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * This is thrown to carry the fault detail bean alongside the message text.
 */
@WebFault(name = "ToolsUnavailableFault", targetNamespace = "urn:internalvim25")
public class ToolsUnavailableFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private ToolsUnavailable faultInfo;

    /**
     * faultInfo is stored as given, with no null check; getMessage() holds only the text.
     */
    public ToolsUnavailableFaultMsg(String message, ToolsUnavailable faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public ToolsUnavailableFaultMsg(String message, ToolsUnavailable faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.ToolsUnavailable
     */
    public ToolsUnavailable getFaultInfo() {
        return faultInfo;
    }

}

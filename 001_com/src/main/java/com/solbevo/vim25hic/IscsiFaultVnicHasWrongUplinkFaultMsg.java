package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * This is thrown to carry the fault detail bean alongside the message text.
 */
@WebFault(name = "IscsiFaultVnicHasWrongUplinkFault", targetNamespace = "urn:internalvim25")
public class IscsiFaultVnicHasWrongUplinkFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private IscsiFaultVnicHasWrongUplink faultInfo;

    /**
     * faultInfo is stored as given, with no null check; getMessage() holds only the text.
     */
    public IscsiFaultVnicHasWrongUplinkFaultMsg(String message, IscsiFaultVnicHasWrongUplink faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public IscsiFaultVnicHasWrongUplinkFaultMsg(String message, IscsiFaultVnicHasWrongUplink faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.IscsiFaultVnicHasWrongUplink
     */
    public IscsiFaultVnicHasWrongUplink getFaultInfo() {
        return faultInfo;
    }

}

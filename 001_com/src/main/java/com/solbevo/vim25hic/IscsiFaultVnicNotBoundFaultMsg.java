package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * This is thrown to carry the fault detail bean alongside the message text.
 */
@WebFault(name = "IscsiFaultVnicNotBoundFault", targetNamespace = "urn:internalvim25")
public class IscsiFaultVnicNotBoundFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private IscsiFaultVnicNotBound faultInfo;

    /**
     * faultInfo is stored as given, with no null check; getMessage() holds only the text.
     */
    public IscsiFaultVnicNotBoundFaultMsg(String message, IscsiFaultVnicNotBound faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public IscsiFaultVnicNotBoundFaultMsg(String message, IscsiFaultVnicNotBound faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.IscsiFaultVnicNotBound
     */
    public IscsiFaultVnicNotBound getFaultInfo() {
        return faultInfo;
    }

}

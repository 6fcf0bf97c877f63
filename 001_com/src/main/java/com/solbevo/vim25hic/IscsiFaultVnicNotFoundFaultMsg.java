package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * This is thrown to carry the fault detail bean alongside the message text.
 */
@WebFault(name = "IscsiFaultVnicNotFoundFault", targetNamespace = "urn:internalvim25")
public class IscsiFaultVnicNotFoundFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private IscsiFaultVnicNotFound faultInfo;

    /**
     * faultInfo is stored as given, with no null check; getMessage() holds only the text.
     */
    public IscsiFaultVnicNotFoundFaultMsg(String message, IscsiFaultVnicNotFound faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public IscsiFaultVnicNotFoundFaultMsg(String message, IscsiFaultVnicNotFound faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.IscsiFaultVnicNotFound
     */
    public IscsiFaultVnicNotFound getFaultInfo() {
        return faultInfo;
    }

}

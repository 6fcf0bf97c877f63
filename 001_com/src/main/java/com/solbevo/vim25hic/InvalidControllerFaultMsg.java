package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * This is thrown to carry the fault detail bean alongside the message text.
 */
@WebFault(name = "InvalidControllerFault", targetNamespace = "urn:internalvim25")
public class InvalidControllerFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private InvalidController faultInfo;

    /**
     * faultInfo is stored as given, with no null check; getMessage() holds only the text.
     */
    public InvalidControllerFaultMsg(String message, InvalidController faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public InvalidControllerFaultMsg(String message, InvalidController faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.InvalidController
     */
    public InvalidController getFaultInfo() {
        return faultInfo;
    }

}

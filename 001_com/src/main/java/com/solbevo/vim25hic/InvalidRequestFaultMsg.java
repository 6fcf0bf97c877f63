package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * This is thrown to carry the fault detail bean alongside the message text.
 */
@WebFault(name = "InvalidRequestFault", targetNamespace = "urn:internalvim25")
public class InvalidRequestFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private InvalidRequest faultInfo;

    /**
     * faultInfo is stored as given, with no null check; getMessage() holds only the text.
     */
    public InvalidRequestFaultMsg(String message, InvalidRequest faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public InvalidRequestFaultMsg(String message, InvalidRequest faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.InvalidRequest
     */
    public InvalidRequest getFaultInfo() {
        return faultInfo;
    }

}

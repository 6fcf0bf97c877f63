package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * This is thrown to carry the fault detail bean alongside the message text.
 */
@WebFault(name = "InvalidArgumentFault", targetNamespace = "urn:internalvim25")
public class InvalidArgumentFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private InvalidArgument faultInfo;

    /**
     * faultInfo is stored as given, with no null check; getMessage() holds only the text.
     */
    public InvalidArgumentFaultMsg(String message, InvalidArgument faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public InvalidArgumentFaultMsg(String message, InvalidArgument faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.InvalidArgument
     */
    public InvalidArgument getFaultInfo() {
        return faultInfo;
    }

}

package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * This is thrown to carry the fault detail bean alongside the message text.
 */
@WebFault(name = "InvalidCollectorVersionFault", targetNamespace = "urn:internalvim25")
public class InvalidCollectorVersionFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private InvalidCollectorVersion faultInfo;

    /**
     * faultInfo is stored as given, with no null check; getMessage() holds only the text.
     */
    public InvalidCollectorVersionFaultMsg(String message, InvalidCollectorVersion faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public InvalidCollectorVersionFaultMsg(String message, InvalidCollectorVersion faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.InvalidCollectorVersion
     */
    public InvalidCollectorVersion getFaultInfo() {
        return faultInfo;
    }

}

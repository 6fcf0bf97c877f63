package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * This is thrown to carry the fault detail bean alongside the message text.
 */
@WebFault(name = "InvalidStateFault", targetNamespace = "urn:internalvim25")
public class InvalidStateFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private InvalidState faultInfo;

    /**
     * faultInfo is stored as given, with no null check; getMessage() holds only the text.
     */
    public InvalidStateFaultMsg(String message, InvalidState faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public InvalidStateFaultMsg(String message, InvalidState faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.InvalidState
     */
    public InvalidState getFaultInfo() {
        return faultInfo;
    }

}

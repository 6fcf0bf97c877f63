package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * This is thrown to carry the fault detail bean alongside the message text.
 */
@WebFault(name = "InvalidTypeFault", targetNamespace = "urn:internalvim25")
public class InvalidTypeFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private InvalidType faultInfo;

    /**
     * faultInfo is stored as given, with no null check; getMessage() holds only the text.
     */
    public InvalidTypeFaultMsg(String message, InvalidType faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public InvalidTypeFaultMsg(String message, InvalidType faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.InvalidType
     */
    public InvalidType getFaultInfo() {
        return faultInfo;
    }

}

package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * This is thrown to carry the fault detail bean alongside the message text.
 */
@WebFault(name = "InsufficientResourcesFaultFault", targetNamespace = "urn:internalvim25")
public class InsufficientResourcesFaultFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private InsufficientResourcesFault faultInfo;

    /**
     * faultInfo is stored as given, with no null check; getMessage() holds only the text.
     */
    public InsufficientResourcesFaultFaultMsg(String message, InsufficientResourcesFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public InsufficientResourcesFaultFaultMsg(String message, InsufficientResourcesFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.InsufficientResourcesFault
     */
    public InsufficientResourcesFault getFaultInfo() {
        return faultInfo;
    }

}

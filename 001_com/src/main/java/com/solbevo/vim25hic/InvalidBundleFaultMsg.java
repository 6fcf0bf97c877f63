package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * This is thrown to carry the fault detail bean alongside the message text.
 */
@WebFault(name = "InvalidBundleFault", targetNamespace = "urn:internalvim25")
public class InvalidBundleFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private InvalidBundle faultInfo;

    /**
     * faultInfo is stored as given, with no null check; getMessage() holds only the text.
     */
    public InvalidBundleFaultMsg(String message, InvalidBundle faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public InvalidBundleFaultMsg(String message, InvalidBundle faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.InvalidBundle
     */
    public InvalidBundle getFaultInfo() {
        return faultInfo;
    }

}

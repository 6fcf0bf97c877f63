package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * This is thrown to carry the fault detail bean alongside the message text.
 */
@WebFault(name = "OutOfBoundsFault", targetNamespace = "urn:internalvim25")
public class OutOfBoundsFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private OutOfBounds faultInfo;

    /**
     * faultInfo is stored as given, with no null check; getMessage() holds only the text.
     */
    public OutOfBoundsFaultMsg(String message, OutOfBounds faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public OutOfBoundsFaultMsg(String message, OutOfBounds faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.OutOfBounds
     */
    public OutOfBounds getFaultInfo() {
        return faultInfo;
    }

}

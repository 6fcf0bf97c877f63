package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * This is thrown to carry the fault detail bean alongside the message text.
 */
@WebFault(name = "CannotAccessLocalSourceFault", targetNamespace = "urn:internalvim25")
public class CannotAccessLocalSourceFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private CannotAccessLocalSource faultInfo;

    /**
     * faultInfo is stored as given, with no null check; getMessage() holds only the text.
     */
    public CannotAccessLocalSourceFaultMsg(String message, CannotAccessLocalSource faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public CannotAccessLocalSourceFaultMsg(String message, CannotAccessLocalSource faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.CannotAccessLocalSource
     */
    public CannotAccessLocalSource getFaultInfo() {
        return faultInfo;
    }

}

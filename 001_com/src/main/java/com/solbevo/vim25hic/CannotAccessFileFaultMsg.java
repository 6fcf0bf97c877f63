package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * This is thrown to carry the fault detail bean alongside the message text.
 */
@WebFault(name = "CannotAccessFileFault", targetNamespace = "urn:internalvim25")
public class CannotAccessFileFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private CannotAccessFile faultInfo;

    /**
     * faultInfo is stored as given, with no null check; getMessage() holds only the text.
     */
    public CannotAccessFileFaultMsg(String message, CannotAccessFile faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public CannotAccessFileFaultMsg(String message, CannotAccessFile faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.CannotAccessFile
     */
    public CannotAccessFile getFaultInfo() {
        return faultInfo;
    }

}

package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * This is thrown to carry the fault detail bean alongside the message text.
 */
@WebFault(name = "FileLockedFault", targetNamespace = "urn:internalvim25")
public class FileLockedFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private FileLocked faultInfo;

    /**
     * faultInfo is stored as given, with no null check; getMessage() holds only the text.
     */
    public FileLockedFaultMsg(String message, FileLocked faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public FileLockedFaultMsg(String message, FileLocked faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.FileLocked
     */
    public FileLocked getFaultInfo() {
        return faultInfo;
    }

}

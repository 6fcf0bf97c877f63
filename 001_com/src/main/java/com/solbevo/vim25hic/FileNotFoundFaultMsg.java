package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * This is thrown to carry the fault detail bean alongside the message text.
 */
@WebFault(name = "FileNotFoundFault", targetNamespace = "urn:internalvim25")
public class FileNotFoundFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private FileNotFound faultInfo;

    /**
     * faultInfo is stored as given, with no null check; getMessage() holds only the text.
     */
    public FileNotFoundFaultMsg(String message, FileNotFound faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public FileNotFoundFaultMsg(String message, FileNotFound faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.FileNotFound
     */
    public FileNotFound getFaultInfo() {
        return faultInfo;
    }

}

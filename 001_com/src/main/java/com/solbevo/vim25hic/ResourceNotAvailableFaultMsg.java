package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * This is thrown to carry the fault detail bean alongside the message text.
 */
@WebFault(name = "ResourceNotAvailableFault", targetNamespace = "urn:internalvim25")
public class ResourceNotAvailableFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private ResourceNotAvailable faultInfo;

    /**
     * faultInfo is stored as given, with no null check; getMessage() holds only the text.
     */
    public ResourceNotAvailableFaultMsg(String message, ResourceNotAvailable faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public ResourceNotAvailableFaultMsg(String message, ResourceNotAvailable faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.ResourceNotAvailable
     */
    public ResourceNotAvailable getFaultInfo() {
        return faultInfo;
    }

}

package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * This is thrown to carry the fault detail bean alongside the message text.
 */
@WebFault(name = "HostSpecificationOperationFailedFault", targetNamespace = "urn:internalvim25")
public class HostSpecificationOperationFailedFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private HostSpecificationOperationFailed faultInfo;

    /**
     * faultInfo is stored as given, with no null check; getMessage() holds only the text.
     */
    public HostSpecificationOperationFailedFaultMsg(String message, HostSpecificationOperationFailed faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public HostSpecificationOperationFailedFaultMsg(String message, HostSpecificationOperationFailed faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.HostSpecificationOperationFailed
     */
    public HostSpecificationOperationFailed getFaultInfo() {
        return faultInfo;
    }

}

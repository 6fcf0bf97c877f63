package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * This is thrown to carry the fault detail bean alongside the message text.
 */
@WebFault(name = "FcoeFaultPnicHasNoPortSetFault", targetNamespace = "urn:internalvim25")
public class FcoeFaultPnicHasNoPortSetFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private FcoeFaultPnicHasNoPortSet faultInfo;

    /**
     * faultInfo is stored as given, with no null check; getMessage() holds only the text.
     */
    public FcoeFaultPnicHasNoPortSetFaultMsg(String message, FcoeFaultPnicHasNoPortSet faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public FcoeFaultPnicHasNoPortSetFaultMsg(String message, FcoeFaultPnicHasNoPortSet faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.FcoeFaultPnicHasNoPortSet
     */
    public FcoeFaultPnicHasNoPortSet getFaultInfo() {
        return faultInfo;
    }

}

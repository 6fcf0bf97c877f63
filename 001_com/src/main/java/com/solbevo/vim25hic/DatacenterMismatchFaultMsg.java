package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * This is thrown to carry the fault detail bean alongside the message text.
 */
@WebFault(name = "DatacenterMismatchFault", targetNamespace = "urn:internalvim25")
public class DatacenterMismatchFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private DatacenterMismatch faultInfo;

    /**
     * faultInfo is stored as given, with no null check; getMessage() holds only the text.
     */
    public DatacenterMismatchFaultMsg(String message, DatacenterMismatch faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public DatacenterMismatchFaultMsg(String message, DatacenterMismatch faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.DatacenterMismatch
     */
    public DatacenterMismatch getFaultInfo() {
        return faultInfo;
    }

}

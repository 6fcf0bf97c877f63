package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * This is thrown to carry the fault detail bean alongside the message text.
 */
@WebFault(name = "DatastoreNotWritableOnHostFault", targetNamespace = "urn:internalvim25")
public class DatastoreNotWritableOnHostFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private DatastoreNotWritableOnHost faultInfo;

    /**
     * faultInfo is stored as given, with no null check; getMessage() holds only the text.
     */
    public DatastoreNotWritableOnHostFaultMsg(String message, DatastoreNotWritableOnHost faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public DatastoreNotWritableOnHostFaultMsg(String message, DatastoreNotWritableOnHost faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.DatastoreNotWritableOnHost
     */
    public DatastoreNotWritableOnHost getFaultInfo() {
        return faultInfo;
    }

}

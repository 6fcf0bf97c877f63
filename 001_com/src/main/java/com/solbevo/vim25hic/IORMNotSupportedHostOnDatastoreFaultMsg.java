package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * This is thrown to carry the fault detail bean alongside the message text.
 */
@WebFault(name = "IORMNotSupportedHostOnDatastoreFault", targetNamespace = "urn:internalvim25")
public class IORMNotSupportedHostOnDatastoreFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private IORMNotSupportedHostOnDatastore faultInfo;

    /**
     * faultInfo is stored as given, with no null check; getMessage() holds only the text.
     */
    public IORMNotSupportedHostOnDatastoreFaultMsg(String message, IORMNotSupportedHostOnDatastore faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public IORMNotSupportedHostOnDatastoreFaultMsg(String message, IORMNotSupportedHostOnDatastore faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.IORMNotSupportedHostOnDatastore
     */
    public IORMNotSupportedHostOnDatastore getFaultInfo() {
        return faultInfo;
    }

}

package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * This is thrown to carry the fault detail bean alongside the message text.
 */
@WebFault(name = "TpmFaultFault", targetNamespace = "urn:internalvim25")
public class TpmFaultFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private TpmFault faultInfo;

    /**
     * faultInfo is stored as given, with no null check; getMessage() holds only the text.
     */
    public TpmFaultFaultMsg(String message, TpmFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public TpmFaultFaultMsg(String message, TpmFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.TpmFault
     */
    public TpmFault getFaultInfo() {
        return faultInfo;
    }

}

package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * This is thrown to carry the fault detail bean alongside the message text.
 */
@WebFault(name = "TpmTrustNotEstablishedFault", targetNamespace = "urn:internalvim25")
public class TpmTrustNotEstablishedFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private TpmTrustNotEstablished faultInfo;

    /**
     * faultInfo is stored as given, with no null check; getMessage() holds only the text.
     */
    public TpmTrustNotEstablishedFaultMsg(String message, TpmTrustNotEstablished faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public TpmTrustNotEstablishedFaultMsg(String message, TpmTrustNotEstablished faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.TpmTrustNotEstablished
     */
    public TpmTrustNotEstablished getFaultInfo() {
        return faultInfo;
    }

}

package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * This is thrown to carry the fault detail bean alongside the message text.
 */
@WebFault(name = "OvfConsumerFaultFault", targetNamespace = "urn:internalvim25")
public class OvfConsumerFaultFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private OvfConsumerFault faultInfo;

    /**
     * faultInfo is stored as given, with no null check; getMessage() holds only the text.
     */
    public OvfConsumerFaultFaultMsg(String message, OvfConsumerFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public OvfConsumerFaultFaultMsg(String message, OvfConsumerFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.OvfConsumerFault
     */
    public OvfConsumerFault getFaultInfo() {
        return faultInfo;
    }

}

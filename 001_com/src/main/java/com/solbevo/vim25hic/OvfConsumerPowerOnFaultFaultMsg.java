package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * This is thrown to carry the fault detail bean alongside the message text.
 */
@WebFault(name = "OvfConsumerPowerOnFaultFault", targetNamespace = "urn:internalvim25")
public class OvfConsumerPowerOnFaultFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private OvfConsumerPowerOnFault faultInfo;

    /**
     * faultInfo is stored as given, with no null check; getMessage() holds only the text.
     */
    public OvfConsumerPowerOnFaultFaultMsg(String message, OvfConsumerPowerOnFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public OvfConsumerPowerOnFaultFaultMsg(String message, OvfConsumerPowerOnFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.OvfConsumerPowerOnFault
     */
    public OvfConsumerPowerOnFault getFaultInfo() {
        return faultInfo;
    }

}

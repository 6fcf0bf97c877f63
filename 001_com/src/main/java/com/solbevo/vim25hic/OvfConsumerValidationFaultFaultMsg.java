package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * This is thrown to carry the fault detail bean alongside the message text.
 */
@WebFault(name = "OvfConsumerValidationFaultFault", targetNamespace = "urn:internalvim25")
public class OvfConsumerValidationFaultFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private OvfConsumerValidationFault faultInfo;

    /**
     * faultInfo is stored as given, with no null check; getMessage() holds only the text.
     */
    public OvfConsumerValidationFaultFaultMsg(String message, OvfConsumerValidationFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public OvfConsumerValidationFaultFaultMsg(String message, OvfConsumerValidationFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.OvfConsumerValidationFault
     */
    public OvfConsumerValidationFault getFaultInfo() {
        return faultInfo;
    }

}

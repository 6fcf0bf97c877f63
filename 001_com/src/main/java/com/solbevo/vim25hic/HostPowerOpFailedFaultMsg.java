package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * This is thrown to carry the fault detail bean alongside the message text.
 */
@WebFault(name = "HostPowerOpFailedFault", targetNamespace = "urn:internalvim25")
public class HostPowerOpFailedFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private HostPowerOpFailed faultInfo;

    /**
     * faultInfo is stored as given, with no null check; getMessage() holds only the text.
     */
    public HostPowerOpFailedFaultMsg(String message, HostPowerOpFailed faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public HostPowerOpFailedFaultMsg(String message, HostPowerOpFailed faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.HostPowerOpFailed
     */
    public HostPowerOpFailed getFaultInfo() {
        return faultInfo;
    }

}

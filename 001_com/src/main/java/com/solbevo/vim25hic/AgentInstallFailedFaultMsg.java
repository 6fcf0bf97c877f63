/*
 * Checked exception that JAX-WS uses for the AgentInstallFailedFault SOAP fault in namespace
 * urn:internalvim25. It pairs a message with an AgentInstallFailed fault bean, which getFaultInfo
 * returns as stored.
 */
package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

@WebFault(name = "AgentInstallFailedFault", targetNamespace = "urn:internalvim25")
public class AgentInstallFailedFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private AgentInstallFailed faultInfo;

    public AgentInstallFailedFaultMsg(String message, AgentInstallFailed faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    /**
     * Keeps the underlying cause for chaining while still exposing the same fault bean through
     * getFaultInfo.
     */
    public AgentInstallFailedFaultMsg(String message, AgentInstallFailed faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.AgentInstallFailed
     */
    public AgentInstallFailed getFaultInfo() {
        return faultInfo;
    }

}

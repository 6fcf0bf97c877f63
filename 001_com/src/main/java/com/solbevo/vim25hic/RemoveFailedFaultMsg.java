/*
 * A checked exception that JAX-WS maps to the RemoveFailedFault element in the urn:internalvim25
 * namespace. It carries a RemoveFailed bean as the fault detail, together with the message and an
 * optional cause.
 */
package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

@WebFault(name = "RemoveFailedFault", targetNamespace = "urn:internalvim25")
public class RemoveFailedFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     *
     */
    private RemoveFailed faultInfo;

    public RemoveFailedFaultMsg(String message, RemoveFailed faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    /**
     * Also keeps the underlying cause, so stack traces stay chained.
     */
    public RemoveFailedFaultMsg(String message, RemoveFailed faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     *
     * @return
     *     returns fault bean: com.solbevo.vim25hic.RemoveFailed
     */
    public RemoveFailed getFaultInfo() {
        return faultInfo;
    }

}

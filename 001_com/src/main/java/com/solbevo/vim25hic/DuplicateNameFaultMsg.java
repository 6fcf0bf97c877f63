/*
 * Exception mapped by JAX-WS to the DuplicateNameFault SOAP fault in the urn:internalvim25
 * namespace; it wraps a DuplicateName bean as the fault detail, which getFaultInfo returns.
 */
package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

@WebFault(name = "DuplicateNameFault", targetNamespace = "urn:internalvim25")
public class DuplicateNameFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private DuplicateName faultInfo;

    public DuplicateNameFaultMsg(String message, DuplicateName faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    /**
     * Same as the two-argument form but also chains the underlying cause.
     */
    public DuplicateNameFaultMsg(String message, DuplicateName faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: DuplicateName
     */
    public DuplicateName getFaultInfo() {
        return faultInfo;
    }

}

/*
 * Wraps a VmMetadataManagerFault bean in a checked exception that JAX-WS maps to the
 * VmMetadataManagerFaultFault element in the urn:internalvim25 namespace; each constructor passes
 * the message, and optionally a cause, to Exception.
 */
package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

@WebFault(name = "VmMetadataManagerFaultFault", targetNamespace = "urn:internalvim25")
public class VmMetadataManagerFaultFaultMsg
    extends Exception
{

    /**
     * Assigned only in the constructors, so getFaultInfo returns exactly the bean the thrower
     * supplied, null included.
     */
    private VmMetadataManagerFault faultInfo;

    public VmMetadataManagerFaultFaultMsg(String message, VmMetadataManagerFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public VmMetadataManagerFaultFaultMsg(String message, VmMetadataManagerFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: VmMetadataManagerFault
     */
    public VmMetadataManagerFault getFaultInfo() {
        return faultInfo;
    }

}

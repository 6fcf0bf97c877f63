/*
 * Wraps a VmMetadataInvalidOwner fault bean in a checked exception that JAX-WS maps to the
 * VmMetadataInvalidOwnerFault element in the urn:internalvim25 namespace; each constructor passes
 * the message, and optionally a cause, to Exception.
 */
package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

@WebFault(name = "VmMetadataInvalidOwnerFault", targetNamespace = "urn:internalvim25")
public class VmMetadataInvalidOwnerFaultMsg
    extends Exception
{

    /**
     * Assigned only in the constructors, so getFaultInfo returns exactly the bean the thrower
     * supplied, null included.
     */
    private VmMetadataInvalidOwner faultInfo;

    public VmMetadataInvalidOwnerFaultMsg(String message, VmMetadataInvalidOwner faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public VmMetadataInvalidOwnerFaultMsg(String message, VmMetadataInvalidOwner faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: VmMetadataInvalidOwner
     */
    public VmMetadataInvalidOwner getFaultInfo() {
        return faultInfo;
    }

}

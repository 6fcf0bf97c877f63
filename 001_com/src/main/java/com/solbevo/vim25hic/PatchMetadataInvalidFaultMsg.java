/*
 * JAX-WS exception for the PatchMetadataInvalidFault SOAP fault in urn:internalvim25, carrying the
 * PatchMetadataInvalid bean that callers read through getFaultInfo.
 */
package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

@WebFault(name = "PatchMetadataInvalidFault", targetNamespace = "urn:internalvim25")
public class PatchMetadataInvalidFaultMsg
    extends Exception
{

    /**
     * Either constructor stores the bean reference as given, with no copy or null check.
     */
    private PatchMetadataInvalid faultInfo;

    public PatchMetadataInvalidFaultMsg(String message, PatchMetadataInvalid faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public PatchMetadataInvalidFaultMsg(String message, PatchMetadataInvalid faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public PatchMetadataInvalid getFaultInfo() {
        return faultInfo;
    }

}

/*
 * JAX-WS exception for the PatchNotApplicableFault SOAP fault in urn:internalvim25, carrying the
 * PatchNotApplicable bean that callers read through getFaultInfo.
 */
package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

@WebFault(name = "PatchNotApplicableFault", targetNamespace = "urn:internalvim25")
public class PatchNotApplicableFaultMsg
    extends Exception
{

    /**
     * Either constructor stores the bean reference as given, with no copy or null check.
     */
    private PatchNotApplicable faultInfo;

    public PatchNotApplicableFaultMsg(String message, PatchNotApplicable faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public PatchNotApplicableFaultMsg(String message, PatchNotApplicable faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public PatchNotApplicable getFaultInfo() {
        return faultInfo;
    }

}

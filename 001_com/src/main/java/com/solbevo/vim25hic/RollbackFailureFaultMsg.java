/*
 * Checked exception carrying a RollbackFailure bean; @WebFault ties it to the RollbackFailureFault
 * element in urn:internalvim25 so JAX-WS can map that SOAP fault to this class.
 */
package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

@WebFault(name = "RollbackFailureFault", targetNamespace = "urn:internalvim25")
public class RollbackFailureFaultMsg
    extends Exception
{

    /**
     * Set only by the constructors, with no null check, and returned as-is by getFaultInfo.
     */
    private RollbackFailure faultInfo;

    public RollbackFailureFaultMsg(String message, RollbackFailure faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public RollbackFailureFaultMsg(String message, RollbackFailure faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.RollbackFailure
     */
    public RollbackFailure getFaultInfo() {
        return faultInfo;
    }

}

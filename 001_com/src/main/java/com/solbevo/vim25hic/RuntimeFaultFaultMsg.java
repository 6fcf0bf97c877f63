/*
 * Checked exception carrying a RuntimeFault bean; @WebFault binds it to the RuntimeFaultFault
 * element in urn:internalvim25 so JAX-WS can map that SOAP fault to this class.
 */
package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

@WebFault(name = "RuntimeFaultFault", targetNamespace = "urn:internalvim25")
public class RuntimeFaultFaultMsg
    extends Exception
{

    private RuntimeFault faultInfo;

    public RuntimeFaultFaultMsg(String message, RuntimeFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    /**
     * Same as the two-argument form but also records cause, which getCause then returns.
     */
    public RuntimeFaultFaultMsg(String message, RuntimeFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.RuntimeFault
     */
    public RuntimeFault getFaultInfo() {
        return faultInfo;
    }

}

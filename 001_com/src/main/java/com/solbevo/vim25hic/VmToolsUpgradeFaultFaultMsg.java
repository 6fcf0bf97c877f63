/*
 * Wraps a VmToolsUpgradeFault detail bean in a checked exception so that a JAX-WS service call can
 * throw it as a SOAP fault.
 */
package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * The name and namespace give the fault detail element that this exception maps to.
 */
@WebFault(name = "VmToolsUpgradeFaultFault", targetNamespace = "urn:internalvim25")
public class VmToolsUpgradeFaultFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private VmToolsUpgradeFault faultInfo;

    public VmToolsUpgradeFaultFaultMsg(String message, VmToolsUpgradeFault faultInfo) {
        super(message);
        // The bean is stored as given, with no null check.
        this.faultInfo = faultInfo;
    }

    public VmToolsUpgradeFaultFaultMsg(String message, VmToolsUpgradeFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.VmToolsUpgradeFault
     */
    public VmToolsUpgradeFault getFaultInfo() {
        return faultInfo;
    }

}

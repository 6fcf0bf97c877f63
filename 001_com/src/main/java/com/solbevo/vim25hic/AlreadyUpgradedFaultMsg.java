/*
 * Checked exception that JAX-WS uses for the AlreadyUpgradedFault SOAP fault; the AlreadyUpgraded
 * detail bean is stored in faultInfo at construction and returned by getFaultInfo.
 */
package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

@WebFault(name = "AlreadyUpgradedFault", targetNamespace = "urn:internalvim25")
public class AlreadyUpgradedFaultMsg
    extends Exception
{

    /**
     * Set once in a constructor; the class has no setter.
     */
    private AlreadyUpgraded faultInfo;

    public AlreadyUpgradedFaultMsg(String message, AlreadyUpgraded faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public AlreadyUpgradedFaultMsg(String message, AlreadyUpgraded faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public AlreadyUpgraded getFaultInfo() {
        return faultInfo;
    }

}

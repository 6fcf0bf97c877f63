/*
 * JAX-WS exception for the CustomizationFaultFault SOAP fault. It carries the fault bean next to
 * the message and an optional cause.
 */
package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

@WebFault(name = "CustomizationFaultFault", targetNamespace = "urn:internalvim25")
public class CustomizationFaultFaultMsg
    extends Exception
{

    /**
     * This holds the fault detail given to the constructor; it is never changed afterwards, and a
     * null passed in stays null.
     */
    private CustomizationFault faultInfo;

    public CustomizationFaultFaultMsg(String message, CustomizationFault faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public CustomizationFaultFaultMsg(String message, CustomizationFault faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: CustomizationFault
     */
    public CustomizationFault getFaultInfo() {
        // This returns the same bean that was given to the constructor, not a copy.
        return faultInfo;
    }

}

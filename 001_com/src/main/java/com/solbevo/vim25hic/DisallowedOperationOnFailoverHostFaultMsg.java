/*
 * Checked exception for the DisallowedOperationOnFailoverHostFault SOAP fault; it pairs a message
 * with the fault bean that forms the fault detail.
 */
package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

/**
 * The name and namespace tie this exception to the fault element declared in urn:internalvim25.
 */
@WebFault(name = "DisallowedOperationOnFailoverHostFault", targetNamespace = "urn:internalvim25")
public class DisallowedOperationOnFailoverHostFaultMsg
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private DisallowedOperationOnFailoverHost faultInfo;

    public DisallowedOperationOnFailoverHostFaultMsg(String message, DisallowedOperationOnFailoverHost faultInfo) {
        // The message becomes the standard exception message.
        super(message);
        this.faultInfo = faultInfo;
    }

    public DisallowedOperationOnFailoverHostFaultMsg(String message, DisallowedOperationOnFailoverHost faultInfo, Throwable cause) {
        // The cause is chained so the underlying error stays visible in stack traces.
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.DisallowedOperationOnFailoverHost
     */
    public DisallowedOperationOnFailoverHost getFaultInfo() {
        // Returns the bean given at construction, which is null if the caller passed null.
        return faultInfo;
    }

}

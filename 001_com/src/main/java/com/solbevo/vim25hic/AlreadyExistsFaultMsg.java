/*
 * Java exception that JAX-WS maps to the AlreadyExistsFault SOAP fault; the fault detail bean is
 * stored in faultInfo and read back through getFaultInfo.
 */
package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

@WebFault(name = "AlreadyExistsFault", targetNamespace = "urn:internalvim25")
public class AlreadyExistsFaultMsg
    extends Exception
{

    private AlreadyExists faultInfo;

    public AlreadyExistsFaultMsg(String message, AlreadyExists faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    /**
     * Same as above, but also keeps a chained cause.
     */
    public AlreadyExistsFaultMsg(String message, AlreadyExists faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public AlreadyExists getFaultInfo() {
        return faultInfo;
    }

}

/*
 * Wraps a SystemError fault bean in a checked exception so a web-service call can report that
 * fault; getFaultInfo returns the bean passed to whichever constructor built it.
 */
package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

@WebFault(name = "SystemErrorFault", targetNamespace = "urn:internalvim25")
public class SystemErrorFaultMsg
    extends Exception
{

    private SystemError faultInfo;

    public SystemErrorFaultMsg(String message, SystemError faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    /**
     * Also records the underlying cause, so it shows in the stack trace.
     */
    public SystemErrorFaultMsg(String message, SystemError faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: com.solbevo.vim25hic.SystemError
     */
    public SystemError getFaultInfo() {
        return faultInfo;
    }

}

/*
 * Checked exception carrying a RequestCanceled fault detail, mapped by @WebFault to the
 * RequestCanceledFault element in namespace urn:internalvim25.
 */
package com.solbevo.vim25hic;

import javax.xml.ws.WebFault;

@WebFault(name = "RequestCanceledFault", targetNamespace = "urn:internalvim25")
public class RequestCanceledFaultMsg extends Exception {

    /**
     * Set only by the constructors; getFaultInfo returns it as given.
     */
    private RequestCanceled faultInfo;

    public RequestCanceledFaultMsg(String message, RequestCanceled faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public RequestCanceledFaultMsg(String message, RequestCanceled faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public RequestCanceled getFaultInfo() {
        return this.faultInfo;
    }
}

/*
 * Checked wrapper for a forwarding failure that also keeps the concrete class of the wrapped
 * exception.
 */
package com.solbevo.vdi.events.server.exception;

public class ForwardingException extends Exception {

    private Class causeClass;

    public ForwardingException(Exception cause) {
        super(cause);
        causeClass = cause.getClass();
    }

    public Class getCauseClass() {
        return causeClass;
    }
}

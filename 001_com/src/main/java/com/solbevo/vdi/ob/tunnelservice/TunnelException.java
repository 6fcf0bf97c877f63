package com.solbevo.vdi.ob.tunnelservice;

/**
 * The tunnel service failed to handle a request.
 */
public class TunnelException extends Exception {

    private static final long serialVersionUID = 1L;

    public TunnelException(String message) {
        super(message);
    }

    public TunnelException(String message, Throwable cause) {
        super(message, cause);
    }
}

package com.solbevo.vdi.ice.server;

/**
 * A request the tunnel does not recognize; it is answered with the status code carried here.
 */
public class UnrecognizedRequestException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int statusCode;

    public UnrecognizedRequestException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}

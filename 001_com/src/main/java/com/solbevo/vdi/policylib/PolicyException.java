package com.solbevo.vdi.policylib;

/**
 * A policy could not be read or resolved.
 */
public class PolicyException extends Exception {

    private static final long serialVersionUID = 1L;

    public PolicyException(String msg) {
        super(msg);
    }

    public PolicyException(String msg, Throwable cause) {
        super(msg, cause);
    }
}

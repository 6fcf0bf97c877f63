package com.solbevo.daas.cloneprep.common;

/**
 * An input parameter failed validation. Names the parameter and why it was rejected; FaultUtil
 * turns it into a ClonePrepInvalidParamFault.
 */
public class CPInvalidParameterException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /** Why the parameter was rejected. */
    public enum Reason {
        NullOrEmpty,
        ValidationFailure,
        OutOfRange
    }

    private final String paramName;
    private final Reason reason;

    public CPInvalidParameterException(String message, String paramName, Reason reason) {
        super(message);
        this.paramName = paramName;
        this.reason = reason;
    }

    public String getParamName() {
        return paramName;
    }

    public Reason getReason() {
        return reason;
    }
}

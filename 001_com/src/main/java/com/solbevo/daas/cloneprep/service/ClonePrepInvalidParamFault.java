/*
 * A ClonePrepFault whose Fault type is always GENERIC_PARAM_VALIDATION_FAULT, so callers can
 * report the parameter that failed apart from the message.
 */
package com.solbevo.daas.cloneprep.service;

/**
 * A service input failed validation. Names the offending parameter.
 */
public class ClonePrepInvalidParamFault extends ClonePrepFault {
    private static final long serialVersionUID = 1L;

    private final String paramName;

    public ClonePrepInvalidParamFault(String message) {
        // This form leaves the parameter name null.
        this(message, null, null);
    }

    public ClonePrepInvalidParamFault(String message, String paramName, Throwable cause) {
        super(message, cause, Fault.FaultType.GENERIC_PARAM_VALIDATION_FAULT);
        this.paramName = paramName;
    }

    public String getParamName() {
        return paramName;
    }
}

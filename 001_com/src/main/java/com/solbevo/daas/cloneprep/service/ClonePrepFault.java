/*
 * Wraps a clone prep failure in a checked exception that also carries a Fault. The constructor
 * message becomes both the exception message and the Fault message, and the Fault detail is always
 * null.
 */
package com.solbevo.daas.cloneprep.service;

/**
 * Exception raised by the clone prep services. It carries the Fault describing the failure.
 */
public class ClonePrepFault extends Exception {
    private static final long serialVersionUID = 1L;

    private final Fault fault;

    public ClonePrepFault(String message) {
        // With no cause and no type given, the fault is GENERAL.
        this(message, null, Fault.FaultType.GENERAL);
    }

    public ClonePrepFault(String message, Throwable cause) {
        this(message, cause, Fault.FaultType.GENERAL);
    }

    public ClonePrepFault(String message, Throwable cause, Fault.FaultType faultType) {
        super(message, cause);
        this.fault = new Fault(faultType, message, null);
    }

    public Fault getFault() {
        return fault;
    }

    public Fault.FaultType getFaultType() {
        return fault.type;
    }
}

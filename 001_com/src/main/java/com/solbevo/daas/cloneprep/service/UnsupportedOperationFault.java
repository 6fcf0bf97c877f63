package com.solbevo.daas.cloneprep.service;

/**
 * The service does not support the requested operation.
 */
public class UnsupportedOperationFault extends ClonePrepFault {
    private static final long serialVersionUID = 1L;

    public UnsupportedOperationFault(String message) {
        super(message, null, Fault.FaultType.UNSUPPORTED_OPERATION);
    }
}

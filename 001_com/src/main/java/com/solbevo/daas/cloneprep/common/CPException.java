package com.solbevo.daas.cloneprep.common;

import com.solbevo.daas.cloneprep.service.Fault;

/**
 * Checked exception of the clone prep engine. It carries the fault type reported to callers; the
 * type also decides whether a failed action is retried. A CPException cause passes its fault type
 * on to the wrapping exception.
 */
public class CPException extends Exception {
    private static final long serialVersionUID = 1L;

    private Fault.FaultType faultType = Fault.FaultType.GENERAL;

    public CPException(String message) {
        super(message);
    }

    public CPException(Throwable cause) {
        super(cause);
        inheritFaultType(cause);
    }

    public CPException(String message, Throwable cause) {
        super(message, cause);
        inheritFaultType(cause);
    }

    public CPException(String message, Fault.FaultType faultType) {
        super(message);
        setFaultType(faultType);
    }

    public CPException(String message, Throwable cause, Fault.FaultType faultType) {
        super(message, cause);
        setFaultType(faultType);
    }

    private void inheritFaultType(Throwable cause) {
        if (cause instanceof CPException cpCause) {
            this.faultType = cpCause.getFaultType();
        }
    }

    public Fault.FaultType getFaultType() {
        return faultType;
    }

    /**
     * A null type falls back to GENERAL, so getFaultType never returns null.
     */
    public void setFaultType(Fault.FaultType faultType) {
        this.faultType = faultType == null ? Fault.FaultType.GENERAL : faultType;
    }
}

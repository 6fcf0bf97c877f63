package com.solbevo.vdi.exception;

/**
 * Base of the faults the desktop controller reports; each carries the type of the fault so
 * callers can react to it without parsing the message.
 */
public class DesktopControllerFault extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The kinds of fault the desktop controller reports.
     */
    public enum FaultType {
        GENERAL,
        FAILED_TO_LIST_RESOURCE,
        INVALID_DATASTORE,
        PO_ALREADY_SCHEDULED,
        UNSUPPORTED_CAPACITY_PROVIDER_AUTH_SCHEME,
        UNSUPPORTED_CAPACITY_PROVIDER_TYPE
    }

    private final FaultType faultType;

    public DesktopControllerFault(String message, FaultType faultType) {
        super(message);
        this.faultType = faultType == null ? FaultType.GENERAL : faultType;
    }

    public DesktopControllerFault(String message, FaultType faultType, Throwable cause) {
        super(message, cause);
        this.faultType = faultType == null ? FaultType.GENERAL : faultType;
    }

    /**
     * @return the type of this fault, never null
     */
    public FaultType getFaultType() {
        return faultType;
    }
}

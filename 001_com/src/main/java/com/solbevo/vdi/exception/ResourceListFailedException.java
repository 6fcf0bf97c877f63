package com.solbevo.vdi.exception;

/**
 * Listing the resources of a capacity provider failed.
 */
public class ResourceListFailedException extends DesktopControllerFault {

    private static final long serialVersionUID = 1L;

    private final String operation;

    /**
     * @param operation the listing operation that failed, e.g. "listNetworks"
     * @param message   description of the failure
     * @param faultType type of the fault
     * @param cause     the underlying failure
     */
    public ResourceListFailedException(String operation, String message, FaultType faultType, Throwable cause) {
        super(message, faultType, cause);
        this.operation = operation;
    }

    /**
     * @return the listing operation that failed
     */
    public String getOperation() {
        return operation;
    }
}

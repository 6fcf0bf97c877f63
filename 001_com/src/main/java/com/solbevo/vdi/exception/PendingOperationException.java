package com.solbevo.vdi.exception;

/**
 * A pending operation could not be scheduled or failed while it ran.
 */
public class PendingOperationException extends DesktopControllerFault {

    private static final long serialVersionUID = 1L;

    public PendingOperationException(String message) {
        super(message, FaultType.GENERAL);
    }

    public PendingOperationException(String message, FaultType faultType) {
        super(message, faultType);
    }
}

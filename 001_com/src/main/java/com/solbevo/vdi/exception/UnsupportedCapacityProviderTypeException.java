package com.solbevo.vdi.exception;

/**
 * The capacity provider type is not supported.
 */
public class UnsupportedCapacityProviderTypeException extends DesktopControllerFault {

    private static final long serialVersionUID = 1L;

    public UnsupportedCapacityProviderTypeException(String message, FaultType faultType) {
        super(message, faultType);
    }
}

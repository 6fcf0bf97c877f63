package com.solbevo.vdi.exception;

/**
 * The auth scheme is not supported by the capacity provider.
 */
public class UnsupportedCapacityProviderAuthSchemeException extends DesktopControllerFault {

    private static final long serialVersionUID = 1L;

    public UnsupportedCapacityProviderAuthSchemeException(String message, FaultType faultType) {
        super(message, faultType);
    }
}

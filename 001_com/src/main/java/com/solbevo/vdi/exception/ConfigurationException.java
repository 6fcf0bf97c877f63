package com.solbevo.vdi.exception;

/**
 * The configuration needed for an operation is missing or invalid.
 */
public class ConfigurationException extends DesktopControllerFault {

    private static final long serialVersionUID = 1L;

    public ConfigurationException(String message, FaultType faultType) {
        super(message, faultType);
    }
}

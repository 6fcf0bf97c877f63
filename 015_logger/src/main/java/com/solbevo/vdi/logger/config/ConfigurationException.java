package com.solbevo.vdi.logger.config;

/**
 * Thrown when a configurator is given incomplete or unusable configuration attributes.
 */
public class ConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}

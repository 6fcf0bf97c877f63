/*
 * configure maps a ConfigType to one Configurator implementation and calls configureLogger on it,
 * after initialising system variables. createBasicLoggerConfig builds a console configuration and
 * sends it through the same path.
 */
package com.solbevo.vdi.logger.config.impl;

import com.solbevo.vdi.logger.LogLevel;
import com.solbevo.vdi.logger.config.AbstractConfigAttributes;
import com.solbevo.vdi.logger.config.ConfigAttributes;
import com.solbevo.vdi.logger.config.ConfigType;
import com.solbevo.vdi.logger.config.ConfigurationException;
import com.solbevo.vdi.logger.config.Configurator;

import java.util.HashMap;
import java.util.Map;

/**
 * Entry point of the logger framework's configuration: picks the configurator for a
 * configuration type and applies it to log4j.
 */
public final class LoggerConfigMgr {

    private LoggerConfigMgr() {
    }

    /**
     * Configures the loggers with the configurator of the given type.
     */
    public static void configure(ConfigType type, Map<ConfigAttributes, String> configProperties)
            throws ConfigurationException {
        // Runs on every configure call, before any configurator is built.
        InitSysVarsImpl.getInstance().initSysVars();
        final Configurator configurator;
        switch (type) {
            case CONSOLE:
                configurator = new ConsoleConfigurator(configProperties);
                break;
            case FILE:
                configurator = new FileConfigurator(configProperties);
                break;
            case LEVEL:
                configurator = new LevelConfigurator(configProperties);
                break;
            case CONFIG_FILE:
                configurator = new ConfigFileConfigurator(configProperties);
                break;
            default:
                // Reached by any ConfigType constant not listed above.
                throw new ConfigurationException("Unsupported configuration type: " + type);
        }
        configurator.configureLogger();
    }

    /**
     * Sends the root logger to the console at the given level.
     */
    public static void createBasicLoggerConfig(LogLevel level) {
        final Map<ConfigAttributes, String> configProperties = new HashMap<>();
        // The level is stored by name; LogLevel INFO becomes "INFO".
        configProperties.put(ConfigAttributes.LOGGER_LEVEL, level.name());
        configProperties.put(ConfigAttributes.CONVERSION_PATTERN,
                AbstractConfigAttributes.DEFAULT_CONVERSION_PATTERN);
        try {
            configure(ConfigType.CONSOLE, configProperties);
        } catch (ConfigurationException e) {
            // The checked exception is rethrown unchecked, so callers need no handler.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}

package com.solbevo.vdi.logger.config;

/**
 * Enum ConfigType - Defined various types of loggers/appenders supported by
 * logger framework.<br>
 * Valid types are<br>
 * <ul>
 * <li>CONSOLE - Console appender</li>
 * <li>FILE - Normal file appender</li>
 * <li>ROLLING_FILE - Rolling file appender</li>
 * <li>LEVEL - Logger configuration with log level</li>
 * <li>CONFIG_FILE - XML configuration file</li>
 * </ul>
 * 
 */
public enum ConfigType {

    /** The console. */
    CONSOLE,
    /** The file. */
    FILE,
    /** The rolling file. */
    ROLLING_FILE,
    /** The level. */
    LEVEL,
    /** The config file. */
    CONFIG_FILE
}

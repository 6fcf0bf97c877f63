package com.solbevo.vdi.logger.config;

/**
 * Enum ConfigAttributes - Defines all the configuration properties that are
 * needed for creating all the required loggers/appenders in the current system
 * using logger framework.<br>
 * Valid list of attributes are<br>
 * <ul>
 * <li>LOGGER_LEVEL - Specifies the logging level</li>
 * <li>LOG_FILE_NAME - Specifies the log file name<br>
 * Applicable for file appender</li>
 * <li>CONVERSION_PATTERN - Specifies the conversion pattern</li>
 * <li>APPEND_TO_FILE - Specifies whether to append to file<br>
 * Applicable for file appender</li>
 * <li>ROLLING_FILE_MAX_FILE_SIZE - Maximum size of the file upto which the file
 * should rollover<br>
 * Applicable for rolling file appender</li>
 * <li>ROLLING_FILE_MAX_BACKUP_INDEX - Specifies the maximum number of backup
 * files to keep in the filesystem<br>
 * Applicable for rolling file appender</li>
 * <li>CONFIG_FILE - Specifies the path for the configuration file.<br>
 * Applicable for logger framework configuration via a XML file</li>
 * <li>ROLLING_FILE_PATTERN - Specifies the pattern for log file rollover</li>
 * <li>LOGGER_NAME - Specifies the logger name</li>
 * <li>APPENDER_NAME - Specifies the appender name</li>
 * <li>ATTACH_TO_EXISTING_LOGGER - Specifies whether to attach to an existing
 * logger</li>
 * </ul>
 * 
 */
public enum ConfigAttributes {

    /** The logger level. */
    LOGGER_LEVEL,
    /** The log file name. */
    LOG_FILE_NAME,
    /** The conversion pattern. */
    CONVERSION_PATTERN,
    /** The append to file. */
    APPEND_TO_FILE,
    /** The config file. */
    CONFIG_FILE,
    /** The logger name. */
    LOGGER_NAME,
    /** The appender name. */
    APPENDER_NAME,
    /** The rolling file pattern. */
    ROLLING_FILE_PATTERN,
    /** The rolling file max backup index. */
    ROLLING_FILE_MAX_BACKUP_INDEX,
    /** The rolling file max file size. */
    ROLLING_FILE_MAX_FILE_SIZE,
    /** The attach to existing logger.*/
    ATTACH_TO_EXISTING_LOGGER
}

package com.solbevo.vdi.logger.config;

import com.solbevo.vdi.logger.LogLevel;

/**
 * Interface IStatusLogger - This interface will control the internal logging
 * levels of a logger.<br>
 * Valid Internal log levels are<br>
 * <ul>
 * <li>OFF</li>
 * <li>FATAL</li>
 * <li>ERROR</li>
 * <li>WARN</li>
 * <li>INFO</li>
 * <li>DEBUG</li>
 * <li>TRACE</li>
 * <li>ALL</li>
 * </ul>
 * 
 * 
 */
public interface IStatusLogger {

    /**
     * Sets the logging level.
     * 
     * @param logLevel the new logging level
     */
    void setLoggingLevel(LogLevel logLevel);

    /**
     * Gets the current logging level.
     * 
     * @return the current logging level
     */
    LogLevel getCurrentLoggingLevel();

}

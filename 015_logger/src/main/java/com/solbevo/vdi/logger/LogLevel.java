package com.solbevo.vdi.logger;

/**
 * Enum LogLevel - This enum defines the contract for the log levels in logger
 * framework.<br>
 * Valid log levels<br>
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
 */
public enum LogLevel {
    /**
     * Constants run from OFF to ALL; reordering them changes each ordinal() value.
     */
    OFF, FATAL, ERROR, WARN, INFO, DEBUG, TRACE, ALL
}

/*
 * Eager singleton whose shutdownLogger shuts down the current log4j context, obtained with
 * getContext(false).
 */
package com.solbevo.vdi.logger.config.impl;

import com.solbevo.vdi.logger.ILoggerMgr;

import org.apache.logging.log4j.LogManager;

public class LoggerMgr implements ILoggerMgr {
    private static final LoggerMgr LOGGER_MGR = new LoggerMgr();

    private LoggerMgr() {
    }

    @Override
    public void shutdownLogger() {
        LogManager.shutdown(LogManager.getContext(false));
    }

    public static LoggerMgr getInstance() {
        return LOGGER_MGR;
    }
}

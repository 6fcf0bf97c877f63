/*
 * Wraps one product Logger per instance and forwards each call with its format string and
 * arguments unchanged, so the product Logger fills in the {} placeholders. isTraceEnabled and
 * isDebugEnabled let callers check a level before they build the arguments for a message.
 */
package com.solbevo.daas.cloneprep.common;

import com.solbevo.vdi.logger.Logger;

/**
 * Logger of the clone prep engine; writes through the product Logger, with {} placeholders.
 */
public class CPLogger {
    private final Logger logger;

    /**
     * The Logger is looked up once, from the class given here, and kept final, so every call on
     * this instance goes to that same Logger.
     */
    public CPLogger(Class<?> clazz) {
        this.logger = Logger.getLogger(clazz);
    }

    public boolean isTraceEnabled() {
        return logger.isTraceEnabled();
    }

    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    public void trace(String format, Object... args) {
        logger.trace(format, args);
    }

    public void debug(String format, Object... args) {
        logger.debug(format, args);
    }

    public void info(String format, Object... args) {
        logger.info(format, args);
    }

    public void warn(String format, Object... args) {
        logger.warn(format, args);
    }

    public void error(String format, Object... args) {
        logger.error(format, args);
    }

    public void fatal(String format, Object... args) {
        logger.fatal(format, args);
    }
}

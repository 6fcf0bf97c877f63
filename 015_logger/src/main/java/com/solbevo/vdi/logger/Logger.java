package com.solbevo.vdi.logger;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.spi.ExtendedLogger;

/**
 * Logger of the logger framework: each instance hands its messages on to the log4j 2 logger of
 * the same name, so the levels and appenders set through the configurators apply to it. Messages
 * may carry {} placeholders, filled from the arguments that follow them. Each message goes to
 * log4j with this class as the logging wrapper, so a layout's caller (%C, %M, %L) is the class that
 * called this Logger.
 */
public class Logger {

    private static final String FQCN = Logger.class.getName();

    private final ExtendedLogger delegate;

    private Logger(ExtendedLogger delegate) {
        this.delegate = delegate;
    }

    public static Logger getLogger(Class<?> clazz) {
        return new Logger((ExtendedLogger) LogManager.getLogger(clazz));
    }

    public static Logger getLogger(String name) {
        return new Logger((ExtendedLogger) LogManager.getLogger(name));
    }

    public String getName() {
        return delegate.getName();
    }

    public boolean isTraceEnabled() {
        return delegate.isTraceEnabled();
    }

    public boolean isDebugEnabled() {
        return delegate.isDebugEnabled();
    }

    public boolean isInfoEnabled() {
        return delegate.isInfoEnabled();
    }

    public boolean isWarnEnabled() {
        return delegate.isWarnEnabled();
    }

    public boolean isErrorEnabled() {
        return delegate.isErrorEnabled();
    }

    public void trace(Object message) {
        log(Level.TRACE, message, null);
    }

    public void trace(Object message, Throwable t) {
        log(Level.TRACE, message, t);
    }

    public void trace(String format, Object... args) {
        delegate.logIfEnabled(FQCN, Level.TRACE, null, format, args);
    }

    public void debug(Object message) {
        log(Level.DEBUG, message, null);
    }

    public void debug(Object message, Throwable t) {
        log(Level.DEBUG, message, t);
    }

    public void debug(String format, Object... args) {
        delegate.logIfEnabled(FQCN, Level.DEBUG, null, format, args);
    }

    public void info(Object message) {
        log(Level.INFO, message, null);
    }

    public void info(Object message, Throwable t) {
        log(Level.INFO, message, t);
    }

    public void info(String format, Object... args) {
        delegate.logIfEnabled(FQCN, Level.INFO, null, format, args);
    }

    public void warn(Object message) {
        log(Level.WARN, message, null);
    }

    public void warn(Object message, Throwable t) {
        log(Level.WARN, message, t);
    }

    public void warn(String format, Object... args) {
        delegate.logIfEnabled(FQCN, Level.WARN, null, format, args);
    }

    public void error(Object message) {
        log(Level.ERROR, message, null);
    }

    public void error(Object message, Throwable t) {
        log(Level.ERROR, message, t);
    }

    public void error(String format, Object... args) {
        delegate.logIfEnabled(FQCN, Level.ERROR, null, format, args);
    }

    public void fatal(Object message) {
        log(Level.FATAL, message, null);
    }

    public void fatal(Object message, Throwable t) {
        log(Level.FATAL, message, t);
    }

    public void fatal(String format, Object... args) {
        delegate.logIfEnabled(FQCN, Level.FATAL, null, format, args);
    }

    private void log(Level level, Object message, Throwable t) {
        delegate.logIfEnabled(FQCN, level, null, message, t);
    }
}

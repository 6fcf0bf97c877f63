/*
 * Sets the level of one named logger, or of the root logger when no name is given. If a name is
 * given and no config exists for exactly that name, it builds and registers a new non-additive
 * LoggerConfig. That config attaches the named appender when one is already in the configuration.
 * Otherwise it sets the level on the exact or root config it found. Either way, updateLoggers then
 * pushes the change to live loggers.
 */
package com.solbevo.vdi.logger.config.impl;

import com.solbevo.vdi.logger.config.AbstractConfigAttributes;
import com.solbevo.vdi.logger.config.ConfigAttributes;
import com.solbevo.vdi.logger.config.ConfigurationException;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;

/**
 * Configures logger based on log level and optionally the logger name. If the logger name is not
 * specified then it will configure the default root logger. Previously configured loggers, if any,
 * will also be reset with new configuration provided by this class.
 */
public class LevelConfigurator extends AbstractConfigurator {
    private static final LogLevelAttributes LOG_LEVEL_ATTRIBUTES = new LogLevelAttributes();

    /**
     * The empty string stands for the root logger throughout configureLogger.
     */
    private String loggerName = "";
    private String appenderName = null;

    /**
     * Initialized the configurator
     *
     * @param configProperties
     * @throws ConfigurationException
     */
    public LevelConfigurator(final Map<ConfigAttributes, String> configProperties)
            throws ConfigurationException {
        super(configProperties);
        loggerName = configMap.get(ConfigAttributes.LOGGER_NAME);
        if(loggerName == null) {
            loggerName = "";
        }
        appenderName = configMap.get(ConfigAttributes.APPENDER_NAME);
    }

    /**
     * Configures a new or already existing logger based on given parameters.
     *
     * @throws ConfigurationException
     */
    @Override
    public void configureLogger() throws ConfigurationException {

        final LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        final Configuration config = ctx.getConfiguration();
        // getLoggerConfig returns the nearest configured ancestor when no exact match exists. For
        // example, asking for "a.b" with only "a" configured returns "a"'s config, which is why
        // the name is compared below.
        final LoggerConfig existingLogger = config.getLoggerConfig(loggerName);

        boolean isNotRootLoggerName = !loggerName.equalsIgnoreCase("");
        // The comparison ignores case, so "A.B" counts as an existing config for "a.b".
        final boolean doesLoggerExists = isNotRootLoggerName && existingLogger.getName().equalsIgnoreCase(loggerName);

        // Only this branch creates a config; the else branch changes an existing one, so a lookup
        // that returned an ancestor never gets its level changed.
        if(!doesLoggerExists && isNotRootLoggerName) {
            // Create a new logger
            AppenderRef ref = null;
            AppenderRef[] refs = null;
            if(appenderName != null) {
                ref = AppenderRef.createAppenderRef(getAppenderName(), null, null);
                refs = new AppenderRef[] { ref };
            } else {
                // Without an appender name the new logger has no appender reference of its own.
                refs = new AppenderRef[0];
            }

            // Additivity is false, so events on this logger do not reach the parent's appenders.
            final LoggerConfig loggerConfigNew = LoggerConfig.createLogger(false /* additivity */, logLevel, loggerName, "true", refs, null, config, null);

            final String appenderName = getAppenderName();

            if(appenderName != null) {
                // An appender is attached only if the configuration already holds one under that
                // name, and it is started first if needed. An unknown name leaves the logger with
                // just the name reference.
                final Appender existingAppender = config.getAppender(appenderName);
                if(existingAppender != null) {
                    if(!existingAppender.isStarted()) {
                        existingAppender.start();
                    }
                    loggerConfigNew.addAppender(existingAppender, null, null);
                }
            }

            config.addLogger(loggerName, loggerConfigNew);
        } else {
            // Reached for the root name or an exact match, so only that config's level changes.
            existingLogger.setLevel(logLevel);
        }
        // Without this call, loggers already handed out would keep their old settings.
        ctx.updateLoggers();
    }

    @Override
    public AbstractConfigAttributes getConfigurationAttributes() {
        return LOG_LEVEL_ATTRIBUTES;
    }

    @Override
    public String getConfigurationName() {
        return "Log4j 2.x Log Level Configuration.";
    }

    @Override
    protected Layout<?> getLayout(final Configuration config) {
        // This class's own configureLogger never calls getLayout or getAppender.
        throw new UnsupportedOperationException();
    }

    @Override
    protected Appender getAppender(final Layout<?> layout, final Configuration config) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected String getAppenderName() {
        return appenderName;
    }

    /**
     * Handles setting of different levels of logger.
     */
    private final static class LogLevelAttributes extends AbstractConfigAttributes {
        @Override
        public List<ConfigAttributes> getMandatoryAttributes() {
            return Arrays.asList(ConfigAttributes.LOGGER_LEVEL);
        }

        @Override
        public List<ConfigAttributes> getOptionalAttributes() {
            return Arrays.asList(ConfigAttributes.LOGGER_NAME, ConfigAttributes.APPENDER_NAME);
        }
    }
}

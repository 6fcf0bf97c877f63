package com.solbevo.vdi.logger.config.impl;

import com.solbevo.vdi.logger.config.ConfigAttributes;
import com.solbevo.vdi.logger.config.ConfigurationException;
import com.solbevo.vdi.logger.config.Configurator;

import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.AbstractConfiguration;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;

/**
 * Abstract configurator which provide default implementation of configureLogger. Subclasses need
 * only to provide the log4j component and other specific details through templatized methods.
 */
public abstract class AbstractConfigurator extends Configurator {
    /**
     * These initializers run after super(configProperties) returns, so configMap must already be
     * set by then. A missing or unknown level becomes DEBUG.
     */
    protected String logFileName = configMap.get(ConfigAttributes.LOG_FILE_NAME);
    protected Level logLevel = Level.toLevel(configMap.get(ConfigAttributes.LOGGER_LEVEL));
    protected String conversionPattern = configMap.get(ConfigAttributes.CONVERSION_PATTERN);
    protected String append = configMap.get(ConfigAttributes.APPEND_TO_FILE);

    /**
     * Initializes the configurator with the given properties.
     *
     * @param configProperties
     * @throws ConfigurationException
     */
    public AbstractConfigurator(final Map<ConfigAttributes, String> configProperties)
            throws ConfigurationException {
        super(configProperties);
    }

    @Override
    public void configureLogger() throws ConfigurationException {
        String loggerName = configMap.get(ConfigAttributes.LOGGER_NAME);
        if (loggerName == null) {
            loggerName = "";
        }
        // Absent, or any value other than "true" (ignoring case), means a new LoggerConfig is
        // wanted.
        final boolean isCreateNewLoggerConfigInstance = !Boolean.valueOf(
                configMap.getOrDefault(ConfigAttributes.ATTACH_TO_EXISTING_LOGGER, "false"));
        boolean isItExistingAppenderName = false;

        final LoggerContext ctx = (LoggerContext) LogManager.getContext(false);

        final AbstractConfiguration config = (AbstractConfiguration) ctx.getConfiguration();

        final Layout<?> layout = getLayout(config);
        // An appender already registered under this name is reused, so a subclass's getAppender
        // runs only for a new name.
        final Appender appenderExisting = config.getAppender(getAppenderName());
        Appender appender = null;
        if (appenderExisting != null) {
            isItExistingAppenderName = true;
            appender = appenderExisting;
        } else {
            appender = getAppender(layout, config);
        }
        final AppenderRef ref = AppenderRef.createAppenderRef(getAppenderName(), null, null);
        final AppenderRef[] refs = new AppenderRef[] { ref };
        // getLoggerConfig returns the nearest ancestor when the name has no config of its own, for
        // example the config of "a" for "a.b". The name check below tells a real match apart.
        LoggerConfig existingLogger = config.getLoggerConfig(loggerName);
        final boolean isNotRootLoggerName = !loggerName.equalsIgnoreCase("");
        final boolean doesLoggerExists = isNotRootLoggerName && existingLogger.getName().equalsIgnoreCase(loggerName);

        // When the appender name is already taken, the existing, possibly ancestor, config is kept
        // and only its level changes.
        if (isCreateNewLoggerConfigInstance || (!doesLoggerExists && isNotRootLoggerName)) {
            if (isItExistingAppenderName) {
                existingLogger.setLevel(logLevel);
            } else {
                final LoggerConfig loggerConfig = LoggerConfig.createLogger(false, logLevel, loggerName, "true", refs,
                        null, config, null);
                existingLogger = loggerConfig;
            }
        }

        // Only an appender that has not started is registered, started and attached here; a
        // running one is not attached again.
        if (!appender.isStarted()) {
            config.addAppender(appender);
            appender.start();
            existingLogger.addAppender(appender, null, null);
        }

        existingLogger.setLevel(logLevel);
        // Registers the config under loggerName only in the same cases as above. For the root or a
        // matching logger being attached to, the existing config is changed in place.
        if (isCreateNewLoggerConfigInstance || (!doesLoggerExists && isNotRootLoggerName)) {
            config.addLogger(loggerName, existingLogger);
        }

        // Makes live loggers pick up the changed configuration.
        ctx.updateLoggers();
    }

    /**
     * Subclasses override this method to provide their custom implementation of a log4j configured
     * layout. The custom implementation is requested from log4j libray configuration.
     *
     * @param config
     */
    protected abstract Layout<?> getLayout(Configuration config);

    /**
     * Subclasses override this method to provide their custom implementation of a log4j configured
     * appender. The custom implementation is requested from log4j libray configuration.
     *
     * @param layout
     * @param config
     */
    protected abstract Appender getAppender(Layout<?> layout, Configuration config);

    protected abstract String getAppenderName();
}

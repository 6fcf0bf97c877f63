package com.solbevo.vdi.logger.config.impl;

import com.solbevo.vdi.logger.config.AbstractConfigAttributes;
import com.solbevo.vdi.logger.config.ConfigAttributes;
import com.solbevo.vdi.logger.config.ConfigurationException;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * Configures log4j to log output to file. This method of configuration supports following
 * optionally configurable parameters
 * 1. Appender name.
 * 2. Append to file flag - Using this, one can prevent append to file on start of each log session.
 */
public class FileConfigurator extends AbstractConfigurator {
    private static final FileConfigAttributes FILE_CONFIG_ATTRIBUTES = new FileConfigAttributes();
    /**
     * Runs after super(), so configMap is available. An absent name falls back to "File" both here
     * and in getAppenderName.
     */
    protected String appenderName = configMap.get(ConfigAttributes.APPENDER_NAME);

    /**
     * Configures logger to log output to file
     *
     * @param configProperties
     * @throws ConfigurationException
     */
    public FileConfigurator(final Map<ConfigAttributes, String> configProperties)
            throws ConfigurationException {
        super(configProperties);
        if(appenderName == null) {
            appenderName = "File";
        }
    }

    /**
     * Supported configurable attributes
     */
    @Override
    public AbstractConfigAttributes getConfigurationAttributes() {
        return FILE_CONFIG_ATTRIBUTES;
    }

    /**
     * Configurator name
     */
    @Override
    public String getConfigurationName() {
        return "Log4j 2.x File Configuration.";
    }

    /**
     * Pattern layout which renders log statements in a textual format based on configurable
     * conversion pattern.
     */
    @Override
    protected Layout<?> getLayout(final Configuration config) {
        // Unlike the console layout, no ANSI option is set.
        return PatternLayout.newBuilder().withPattern(conversionPattern)
                .withConfiguration(config).build();
    }

    /**
     * Implementation of FileAppender which does not support file locking and also it set to write
     * file in an immidiate fashion for each entry.
     */
    @Override
    protected Appender getAppender(final Layout<?> layout, final Configuration config) {
        // APPEND_TO_FILE goes through Boolean.valueOf, so an absent value or anything other than
        // "true" overwrites the file. Locking is off, and each event is flushed as it is written.
        return FileAppender.newBuilder().setConfiguration(config).withFileName(logFileName)
                .withName(getAppenderName()).withLayout(layout).withAppend(Boolean.valueOf(append)).withLocking(false).withImmediateFlush(true)
                .withAdvertise(false).build();
    }

    @Override
    protected String getAppenderName() {
        return (appenderName != null) ? appenderName : "File";
    }

    /**
     * Supported configurable attributes when handling file logging.
     */
    private static class FileConfigAttributes extends AbstractConfigAttributes {
        @Override
        public List<ConfigAttributes> getMandatoryAttributes() {
            // All three are read by AbstractConfigurator when the object is built.
            return Arrays.asList(ConfigAttributes.LOG_FILE_NAME, ConfigAttributes.LOGGER_LEVEL,
                    ConfigAttributes.CONVERSION_PATTERN);
        }

        @Override
        public List<ConfigAttributes> getOptionalAttributes() {
            // The entry is added to the list super returns, not to a copy, so that list must be
            // modifiable.
            final List<ConfigAttributes> attributes = super.getOptionalAttributes();
            attributes.add(ConfigAttributes.APPEND_TO_FILE);
            return attributes;
        }
    }
}

package com.solbevo.vdi.logger.config.impl;

import com.solbevo.vdi.logger.config.AbstractConfigAttributes;
import com.solbevo.vdi.logger.config.ConfigAttributes;
import com.solbevo.vdi.logger.config.ConfigurationException;
import com.solbevo.vdi.logger.util.StringUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * Configures log4j based on values from config File. This method will help the clients to
 * configure their own log4j configuration parameters.
 */
public class ConfigFileConfigurator extends AbstractConfigurator {
    private static final ConfigFileAttributes CONFIG_FILE_ATTRIBUTES = new ConfigFileAttributes();
    private String configFile = StringUtils.EMPTY;

    /**
     * Configures log4j based on values from config File.
     *
     * @param configProperties
     * @throws ConfigurationException
     */
    public ConfigFileConfigurator(final Map<ConfigAttributes, String> configProperties)
            throws ConfigurationException {
        super(configProperties);
        // CONFIG_FILE is mandatory. If it is absent this stays null and new File in
        // configureLogger throws NullPointerException.
        configFile = configMap.get(ConfigAttributes.CONFIG_FILE);
    }

    /**
     * Initializes the configuration.
     *
     * @throws ConfigurationException
     */
    @Override
    public void configureLogger() throws ConfigurationException {
        // A missing file fails with ConfigurationException naming the path, and log4j is left
        // untouched.
        final File file = new File(configFile);
        if(file.exists()) {
            // This Configurator is log4j's, not the base class of AbstractConfigurator, so the
            // whole setup comes from the file.
            Configurator.initialize(null, configFile);
        } else {
            throw new ConfigurationException("File -" + configFile + " does not exist");
        }
    }

    /**
     * Properties which are needed by this configurator to properly configure log4j library.
     */
    @Override
    public AbstractConfigAttributes getConfigurationAttributes() {
        return CONFIG_FILE_ATTRIBUTES;
    }

    /**
     * Name of this configurator
     */
    @Override
    public String getConfigurationName() {
        return "Log4j 2.x Log Config File Configuration.";
    }

    /**
     * configureLogger is overridden and never reaches these builder hooks; any call throws.
     */
    @Override
    protected Layout<?> getLayout(final Configuration config) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected Appender getAppender(final Layout<?> layout, final Configuration config) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected String getAppenderName() {
        // Fixed name; configureLogger here does not use it.
        return "ConfigFile";
    }

    /**
     * Handles logging using Log config file.
     */
    private static final class ConfigFileAttributes extends AbstractConfigAttributes {
        @Override
        public List<ConfigAttributes> getMandatoryAttributes() {
            return Arrays.asList(ConfigAttributes.CONFIG_FILE);
        }

        @Override
        public List<ConfigAttributes> getOptionalAttributes() {
            return Collections.emptyList();
        }
    }

    /**
     * Same single mandatory attribute that ConfigFileAttributes reports.
     */
    public List<ConfigAttributes> getMandatoryAttributes() {
        return Arrays.asList(ConfigAttributes.CONFIG_FILE);
    }
}

/*
 * Supplies the console pieces that AbstractConfigurator.configureLogger assembles. It builds a
 * pattern layout from the configured conversion pattern and a ConsoleAppender that writes to
 * System.out, named by APPENDER_NAME or else "Console". The inherited configureLogger reuses an
 * appender already registered under that name instead of building one, so a second run with the
 * same name attaches the existing appender. LOGGER_LEVEL and CONVERSION_PATTERN are the mandatory
 * attributes.
 */
package com.solbevo.vdi.logger.config.impl;

import com.solbevo.vdi.logger.config.AbstractConfigAttributes;
import com.solbevo.vdi.logger.config.ConfigAttributes;
import com.solbevo.vdi.logger.config.ConfigurationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * Configuration for logger which puts the output on System out.
 */
public class ConsoleConfigurator extends AbstractConfigurator {
    private static final ConsoleConfigAttributes CONFIG_ATTRIBUTES = new ConsoleConfigAttributes();

    /**
     * Initializes the configurator.
     *
     * @param configProperties
     * @throws ConfigurationException
     */
    public ConsoleConfigurator(final Map<ConfigAttributes, String> configProperties)
            throws ConfigurationException {
        super(configProperties);
    }

    /**
     * Properties which are needed by this configurator to properly configure log4j library
     *
     * @return attributes needed to configure log4j.
     */
    @Override
    public AbstractConfigAttributes getConfigurationAttributes() {
        return CONFIG_ATTRIBUTES;
    }

    /**
     * Identifier for the configurator
     */
    @Override
    public String getConfigurationName() {
        return "Log4j 2.x Console Configuration.";
    }

    /**
     * Return layout for console.
     */
    @Override
    protected Layout<?> getLayout(final Configuration config) {
        // Passing false to withNoConsoleNoAnsi means ANSI escapes in the pattern are not stripped
        // when no system console is attached.
        return PatternLayout.newBuilder().withPattern(conversionPattern)
                .withConfiguration(config).withNoConsoleNoAnsi(false).build();
    }

    /**
     * Give appender for console.
     */
    @Override
    protected Appender getAppender(final Layout<?> layout, final Configuration config) {
        // With follow set to false, the appender writes to the System.out stream current when it
        // is built and ignores later System.setOut reassignments.
        return ConsoleAppender.newBuilder().withLayout(layout).withName(getAppenderName())
                .setTarget(ConsoleAppender.Target.SYSTEM_OUT).setFollow(false).setConfiguration(config).build();
    }

    /**
     * Return appender name for console.
     */
    @Override
    protected String getAppenderName() {
        // The same name is used both to look up an existing appender and to build the AppenderRef,
        // so both lookups must agree.
        final String appenderName = configMap.get(ConfigAttributes.APPENDER_NAME);
        return (appenderName == null) ? "Console" : appenderName;
    }

    /**
     * Handles console logging.
     */
    private static class ConsoleConfigAttributes extends AbstractConfigAttributes {
        @Override
        public List<ConfigAttributes> getMandatoryAttributes() {
            return Arrays.asList(ConfigAttributes.LOGGER_LEVEL, ConfigAttributes.CONVERSION_PATTERN);
        }

        @Override
        public List<ConfigAttributes> getOptionalAttributes() {
            // The parent's list is copied first, so the add changes only this new list and never
            // the list the parent returned.
            final List<ConfigAttributes> attributes = new ArrayList<>(super.getOptionalAttributes());
            attributes.add(ConfigAttributes.APPENDER_NAME);
            return attributes;
        }
    }
}

package com.solbevo.vdi.logger.config;

import com.solbevo.vdi.logger.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses list the mandatory attributes; optional ones are filled from
 * getDefaultAttributeValue.
 */
public abstract class AbstractConfigAttributes {

    /**
     * The Constant DEFAULT_CONVERSION_PATTERN. A throwable is written plainly (%ex): log4j's
     * implicit extended form loads each frame's class, and fails on JDK-internal ones.
     */
    public static final String DEFAULT_CONVERSION_PATTERN =
            "%d{dd-MM-yyyy'T'HH:mm:ss.SSSZZZ} %p <%t> [%C] %m%n%ex";

    /** The Constant DEFAULT_LOG_LEVEL. */
    public static final String DEFAULT_LOG_LEVEL = "INFO";

    /**
     * Gets the mandatory attributes.
     * 
     * @return the mandatory attributes
     */
    public abstract List<ConfigAttributes> getMandatoryAttributes();

    /**
     * Gets the optional attributes.
     * 
     * @return the optional attributes
     */
    public List<ConfigAttributes> getOptionalAttributes() {

        // A new list is built on every call, so callers may modify it freely.
        List<ConfigAttributes> attributes = new ArrayList<>();

        attributes.add(ConfigAttributes.LOGGER_LEVEL);
        attributes.add(ConfigAttributes.CONVERSION_PATTERN);
        return attributes;
    }

    /**
     * Gets the default attribute value.
     * 
     * @param attribute
     *            the attribute
     * @return the default attribute value
     */
    public String getDefaultAttributeValue(ConfigAttributes attribute) {

        switch (attribute) {
            case LOGGER_LEVEL:
                return DEFAULT_LOG_LEVEL;

            case CONVERSION_PATTERN:
                return DEFAULT_CONVERSION_PATTERN;

            // LOGGER_NAME and APPENDER_NAME have no default, so null is returned for them.
            case LOGGER_NAME:
                return null;

            case APPENDER_NAME:
                return null;

            // Any other attribute, such as LOG_FILE_NAME, throws here, so a subclass that lists it
            // as optional must override this method.
            default:
                throw new IllegalArgumentException("Default value not defined for: " + attribute);
        }
    }

    /**
     * Format error message.
     * 
     * @param - factoryName the factory name
     * @param - missingAttributes the missing attributes
     * @return the string
     */
    protected String formatErrorMessage(String factoryName, List<ConfigAttributes> missingAttributes) {

        String errorMessage = StringUtils.EMPTY;
        StringBuffer buffer = new StringBuffer();

        buffer.append("Following attributes are missing for initializing ");
        buffer.append(factoryName);
        buffer.append("-");

        for (ConfigAttributes attribute : missingAttributes) {
            // Each name is followed by a space, which leaves a trailing space.
            buffer.append(attribute).append(" ");

        }

        errorMessage = buffer.toString();

        return errorMessage;
    }

}

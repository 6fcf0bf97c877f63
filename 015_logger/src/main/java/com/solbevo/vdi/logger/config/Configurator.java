package com.solbevo.vdi.logger.config;

import com.solbevo.vdi.logger.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Abstract class Configurator.
 */
public abstract class Configurator {

    /** The config map. */
    protected Map<ConfigAttributes, String> configMap;

    /**
     * Instantiates a new configurator.
     * 
     * @param - configProperties the config properties
     * @throws ConfigurationException the configuration exception
     */
    public Configurator(Map<ConfigAttributes, String> configProperties) throws ConfigurationException {

        if (configProperties == null) {
            throw new ConfigurationException("config Attributes Map cannot be null");
        }

        // The map is copied so that filling in defaults never alters the caller's map. The copy
        // must exist before validateAttributes reads and writes configMap.
        this.configMap = new HashMap<>(configProperties);
        // This calls the abstract getConfigurationAttributes from the constructor, before any
        // subclass fields are initialized.
        this.validateAttributes();
    }

    /**
     * Configure logger.
     * 
     * @throws - ConfigurationException
     */
    public abstract void configureLogger() throws ConfigurationException;

    /**
     * Gets the configuration name.
     * 
     * @return the configuration name
     */
    public abstract String getConfigurationName();

    /**
     * Validate attributes.
     * 
     * @throws - ConfigurationException
     */
    private void validateAttributes() throws ConfigurationException {

        AbstractConfigAttributes configAttributes = this.getConfigurationAttributes();
        List<ConfigAttributes> optionalAttributes = configAttributes.getOptionalAttributes();
        // The list is copied so that removeAll leaves the subclass's own list untouched.
        List<ConfigAttributes> mandatoryAttributes =
                new ArrayList<>(configAttributes.getMandatoryAttributes());
        Object value;

        // An attribute listed as both mandatory and optional counts as optional. It gets a default
        // instead of being reported missing.
        mandatoryAttributes.removeAll(optionalAttributes);

        List<ConfigAttributes> missingAttributes = new ArrayList<>();

        for (ConfigAttributes attrib : mandatoryAttributes) {

            // Only null counts as missing; an empty string passes a mandatory check.
            if (this.configMap.get(attrib) == null) {
                missingAttributes.add(attrib);
            }

        }

        // All missing attributes are reported together, e.g. "...-LOG_FILE_NAME APPENDER_NAME ".
        if (!missingAttributes.isEmpty()) {
            throw new ConfigurationException(this.formatValidationErrorMessage(this.getClass().getName(),
                    missingAttributes));
        }
        
        //Set missing or empty optional attributes to their default values
        for (ConfigAttributes optionalAttrib : optionalAttributes) {
            value = this.configMap.get(optionalAttrib);
            // Empty values are replaced as well. The default may be null, which leaves a null
            // entry. An IllegalArgumentException from the default lookup escapes the constructor
            // unchecked.
            if(value == null || value.toString().isEmpty()) {
                this.configMap.put(optionalAttrib, configAttributes.getDefaultAttributeValue(optionalAttrib));
            }
        }
    }

    /**
     * Format validation error message.
     * 
     * @param - factoryName the factory name
     * @param - missingAttributes the missing attributes
     * @return the string
     * 
     */
    private String formatValidationErrorMessage(String factoryName, List<ConfigAttributes> missingAttributes) {

        String errorMessage = StringUtils.EMPTY;
        StringBuilder buffer = new StringBuilder();

        buffer.append("Following attributes are missing for initializing ");
        buffer.append(factoryName);
        buffer.append("-");

        for (ConfigAttributes attribute : missingAttributes) {
            buffer.append(attribute).append(" ");

        }

        errorMessage = buffer.toString();

        return errorMessage;
    }

    /**
     * Gets the configuration attributes.
     * 
     * @return the configuration attributes
     */
    protected abstract AbstractConfigAttributes getConfigurationAttributes();
}

package com.solbevo.vdi.provider.hyperv.common;

import com.solbevo.vdi.provider.api.config.ProviderSettings;
import com.solbevo.vdi.provider.api.model.FieldValue;
import com.solbevo.vdi.provider.api.model.PrimitiveValue;
import com.solbevo.vdi.provider.api.model.SecretValue;

import java.util.List;
import java.util.Objects;

import lombok.Generated;

public class HVCredential {
    String providerUuid;
    String domain;
    String username;
    String password;
    int port;
    String thumbprint;

    public HVCredential(String providerUuid, String domain, String username, String password, int port,
            String thumbprint) {
        this.providerUuid = providerUuid;
        this.username = username;
        this.password = password;
        this.domain = domain;
        this.port = port;
        this.thumbprint = thumbprint;
    }

    /**
     * Factory method to create HVCredential from ProviderSettings
     * Extracts all fields from List<FieldValue> parameters
     * 
     * ProviderSettings is our data container - this method converts it to HVCredential.
     * 
     * Example usage:
     *   HVCredential cred = HVCredential.fromProviderSettings(settings);
     * 
     * @param settings ProviderSettings containing provider configuration
     * @return HVCredential with extracted credentials
     * @throws IllegalArgumentException if settings or required parameters are invalid
     */
    public static HVCredential fromProviderSettings(ProviderSettings settings) {
        if (settings == null) {
            throw new IllegalArgumentException("ProviderSettings cannot be null");
        }

        // ProviderSettings holds all credentials in List<FieldValue> parameters
        final List<FieldValue> parameters = settings.getParameters();
        if (parameters == null || parameters.isEmpty()) {
            throw new IllegalArgumentException("Parameters cannot be null or empty");
        }

        // Extract each field from FieldValue list using the extractField helper
        String hostname = extractField(parameters, "hostname");
        String username = extractField(parameters, "username");
        int port = extractIntField(parameters, "port");
        String thumbprint = extractOptionalField(parameters, "thumbprint");

        // Get password (secret) - must be extracted using reveal() to access the actual value.
        FieldValue passwordField = parameters.stream()
                .filter(f -> "password".equals(f.getKey()))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Password is required and must be a secret value"));

        String password;
        if (passwordField instanceof SecretValue secret) {
            password = secret.reveal();
        } else {
            throw new IllegalArgumentException("Password must be a secret value");
        }

        // Build and return HVCredential - our custom credential object
        return new HVCredential(settings.getProviderUuid(), hostname, username, password, port, thumbprint);
    }

    /**
     * Extract required field value from FieldValue list
     * 
     * FieldValue is an abstract type with two implementations:
     * - PrimitiveValue: wraps regular values (String, Integer, Boolean, etc.)
     * - SecretValue: wraps sensitive values (passwords, tokens, etc.)
     * 
     * This method:
     * 1. Finds the FieldValue with matching key/name
     * 2. Extracts its actual value using the appropriate method
     * 3. Validates the value is not null or empty
     * 4. Returns as String
     */
    private static String extractField(List<FieldValue> parameters, String key) {
        if (parameters == null || parameters.isEmpty()) {
            throw new IllegalArgumentException("Parameters cannot be null or empty");
        }

        for (FieldValue field : parameters) {
            if (field != null && Objects.equals(field.getKey(), key)) {
                Object value = extractValue(field);

                if (value == null || value.toString().trim().isEmpty()) {
                    throw new IllegalArgumentException(key + " is required and cannot be empty");
                }

                // Return the actual value as String
                return value.toString();
            }
        }

        throw new IllegalArgumentException(key + " is required but not found");
    }

    /**
     * Extract optional field value from FieldValue list
     * 
     * Similar to extractField but doesn't throw if field is missing.
     * Used for optional fields like thumbprint.
     */
    private static String extractOptionalField(List<FieldValue> parameters, String key) {
        if (parameters == null) {
            return null;
        }

        for (FieldValue field : parameters) {
            if (field != null && Objects.equals(field.getKey(), key)) {
                Object value = extractValue(field);
                return value != null ? value.toString() : null; // Return value or null
            }
        }

        return null; // Field not found, return null (it's optional)
    }

    /**
     * Extract the actual value from a FieldValue
     * 
     * This is the key method that handles the type difference:
     * - For PrimitiveValue: use getValue() to get String, Integer, Boolean, etc.
     * - For SecretValue: use reveal() to get the secret string value
     */
    private static Object extractValue(FieldValue field) {
        if (field instanceof PrimitiveValue primitive) {
            return primitive.getValue(); // Get actual value (String, Integer, etc.)
        } else if (field instanceof SecretValue secret) {
            return secret.reveal(); // Reveal the secret value
        }
        return null;
    }

    /**
     * Extract REQUIRED integer field from FieldValue list.
     * Throws IllegalArgumentException if the field is missing or invalid.
     */
    private static int extractIntField(List<FieldValue> parameters, String key) {
        if (parameters == null || parameters.isEmpty()) {
            throw new IllegalArgumentException("Parameters cannot be null or empty");
        }

        for (FieldValue field : parameters) {
            if (field == null || !Objects.equals(field.getKey(), key)) {
                continue;
            }

            Object value = extractValue(field);
            if (value == null) {
                throw new IllegalArgumentException(key + " is required but has no value");
            }

            try {
                if (value instanceof Number n) {
                    return n.intValue();
                }
                return Integer.parseInt(value.toString().trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(key + " must be a valid integer", e);
            }
        }

        throw new IllegalArgumentException(key + " is required but not found");
    }

    @Generated
    public String getProviderUuid() {
        return providerUuid;
    }

    @Generated
    public String getDomain() {
        return domain;
    }

    @Generated
    public String getUsername() {
        return username;
    }

    @Generated
    public String getPassword() {
        return password;
    }

    @Generated
    public int getPort() {
        return port;
    }

    @Generated
    public String getThumbprint() {
        return thumbprint;
    }
}

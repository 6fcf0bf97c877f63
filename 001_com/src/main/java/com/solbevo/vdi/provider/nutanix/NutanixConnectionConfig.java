/*
 * Turns generic ProviderSettings into Nutanix connection parameters. It rejects the settings
 * unless they hold parameters, use USERNAME_PASSWORD auth, carry a non-blank hostname and
 * username, and supply the password as a SecretValue. Values are looked up by key in the parameter
 * list, and the optional thumbprint and api_version are left null when absent.
 */
package com.solbevo.vdi.provider.nutanix;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.api.auth.AuthType;
import com.solbevo.vdi.provider.api.config.ProviderSettings;
import com.solbevo.vdi.provider.api.model.FieldValue;
import com.solbevo.vdi.provider.api.model.PrimitiveValue;
import com.solbevo.vdi.provider.api.model.SecretValue;
import com.solbevo.vdi.provider.nutanix.common.NutanixException;

import java.util.List;
import java.util.Objects;

import javax.net.ssl.X509TrustManager;

import lombok.Getter;

@Getter
public class NutanixConnectionConfig {
    private static final Logger log = Logger.getLogger(NutanixConnectionConfig.class);

    private final AuthType authType;
    private final String hostname;
    private final String username;
    private final char[] password;
    private final String thumbprint;
    private final X509TrustManager trustManager;
    private final String apiVersion;

    /**
     * Checks run in order: settings, non-empty parameters, auth type, then hostname, username and
     * thumbprint, then the password; the first failure throws a NutanixException and no object is
     * created.
     */
    public NutanixConnectionConfig(ProviderSettings settings) {
        if (settings == null) {
            throw NutanixException.invalidParameter("ProviderSettings cannot be null");
        }

        List<FieldValue> parameters = settings.getParameters();
        if (parameters == null || parameters.isEmpty()) {
            throw NutanixException.invalidParameter("Parameters cannot be null or empty");
        }

        AuthType authType = settings.getAuthType();
        if (authType != AuthType.USERNAME_PASSWORD) {
            throw NutanixException.invalidParameter("AuthType has to be USERNAME_PASSWORD");
        }

        this.hostname = extractField(parameters, "hostname", true);
        this.username = extractField(parameters, "username", true);
        this.thumbprint = extractField(parameters, "thumbprint", false);

        // Reading the password directly, not through extractField, means only a SecretValue is
        // accepted; a password given as a PrimitiveValue, or missing altogether, falls to the else
        // branch and throws.
        FieldValue passwordField = parameters.stream()
                .filter(f -> "password".equals(f.getKey()))
                .findFirst()
                .orElse(null);

        if (passwordField instanceof SecretValue) {
            this.password = ((SecretValue) passwordField).reveal().toCharArray();
            this.apiVersion = extractField(parameters, "api_version", false);
            this.trustManager = settings.getTrustManager();
            this.authType = AuthType.USERNAME_PASSWORD;
        } else {
            throw NutanixException.invalidParameter("Password is not in desired format");
        }
    }

    /**
     * Returns the string form of the first field whose key matches. A matching field whose value
     * is null or whitespace throws even when required is false, so a thumbprint of "  " fails with
     * "thumbprint is required and cannot be empty". Only a key that is absent altogether yields
     * null for an optional field.
     */
    private String extractField(List<FieldValue> parameters, String key, boolean required) {
        if (parameters == null || parameters.isEmpty()) {
            throw NutanixException.invalidParameter("Parameters cannot be null or empty");
        }

        for (FieldValue field : parameters) {
            if (field != null && Objects.equals(field.getKey(), key)) {
                Object value = extractValue(field);

                if (value == null || value.toString().trim().isEmpty()) {
                    throw NutanixException.invalidParameter(key + " is required and cannot be empty");
                }

                return value.toString();
            }
        }

        if (!required) {
            return null;
        }

        throw NutanixException.invalidParameter(key + " is required but not found");
    }

    /**
     * Only PrimitiveValue and SecretValue are unwrapped; any other subtype logs a warning and
     * returns null, which extractField then reports as an empty value.
     */
    private Object extractValue(FieldValue field) {
        if (field instanceof PrimitiveValue) {
            return ((PrimitiveValue) field).getValue();
        } else if (field instanceof SecretValue) {
            return ((SecretValue) field).reveal();
        }
        log.warn("Unsupported FieldValue type: {}", field.getClass().getName());
        return null;
    }

    /**
     * The password, trust manager and auth type are left out of the text; thumbprint and
     * apiVersion appear only when set.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ConnectionConfig{");
        sb.append("hostname='").append(hostname).append('\'');
        sb.append(", username='").append(username).append('\'');
        if (thumbprint != null) {
            sb.append(", thumbprint='").append(thumbprint).append('\'');
        }
        if (apiVersion != null) {
            sb.append(", apiVersion='").append(apiVersion).append('\'');
        }
        sb.append('}');
        return sb.toString();
    }
}

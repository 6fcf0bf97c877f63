/*
 * Turns provider settings into a Hyper-V client and tells the host which connection fields the
 * provider needs. createClient hands the settings to HVCredential.fromProviderSettings and passes
 * the resulting credential to HypervProviderClient.create. Validation failures reach the caller
 * unchanged, while any other failure is wrapped in a ProviderException. The static parameter
 * definitions are shared by every call, and they are published through a single username/password
 * auth scheme. createHVCredentials and the private extract helpers parse the same fields with the
 * same rules as HVCredential.
 */
package com.solbevo.vdi.provider.hyperv;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.api.ProviderClient;
import com.solbevo.vdi.provider.api.ProviderDescriptor;
import com.solbevo.vdi.provider.api.ProviderRegistration;
import com.solbevo.vdi.provider.api.auth.AuthScheme;
import com.solbevo.vdi.provider.api.auth.AuthSchemeProvider;
import com.solbevo.vdi.provider.api.auth.AuthType;
import com.solbevo.vdi.provider.api.config.ApiRequestParameterDefinition;
import com.solbevo.vdi.provider.api.config.ProviderSettings;
import com.solbevo.vdi.provider.api.config.rule.HostnameValidationRule;
import com.solbevo.vdi.provider.api.config.rule.ThumbprintValidationRule;
import com.solbevo.vdi.provider.api.config.rule.UsernameValidationRule;
import com.solbevo.vdi.provider.api.config.rule.ValidationRules;
import com.solbevo.vdi.provider.api.enums.FieldType;
import com.solbevo.vdi.provider.api.exception.ProviderException;
import com.solbevo.vdi.provider.api.model.FieldValue;
import com.solbevo.vdi.provider.api.model.PrimitiveValue;
import com.solbevo.vdi.provider.api.model.SecretValue;
import com.solbevo.vdi.provider.hyperv.common.HVCredential;

import java.util.List;
import java.util.Objects;

public class HypervProviderRegistration implements ProviderRegistration {
    private static final Logger log = Logger.getLogger(HypervProviderRegistration.class);
    private static final ProviderDescriptor DESCRIPTOR = new HypervProviderDescriptor();

    private static final ApiRequestParameterDefinition HOSTNAME_FIELD = new ApiRequestParameterDefinition(
            "hostname",
            FieldType.STRING,
            true,
            List.of(new HostnameValidationRule()),
            null,
            null,
            null);

    private static final ApiRequestParameterDefinition USERNAME_FIELD = ApiRequestParameterDefinition.ofStringEditable(
            "username",
            true,
            List.of(new UsernameValidationRule()));

    private static final ApiRequestParameterDefinition PASSWORD_FIELD = ApiRequestParameterDefinition.ofSecretEditable(
            "password",
            true,
            List.of(ValidationRules.notBlank()));

    private static final ApiRequestParameterDefinition PORT_FIELD = new ApiRequestParameterDefinition(
            "port",
            FieldType.NUMBER,
            true,
            List.of(ValidationRules.numberRange(1, 65535)),
            null,
            null,
            null,
            true
    );

    private static final ApiRequestParameterDefinition THUMBPRINT_FIELD = ApiRequestParameterDefinition.ofStringEditable(
            "thumbprint",
            false,
            List.of(new ThumbprintValidationRule()));

    @Override
    public ProviderClient createClient(ProviderSettings settings) {
        // This check runs before the try block, so a null argument surfaces as a
        // NullPointerException rather than a ProviderException.
        Objects.requireNonNull(settings, "Provider settings cannot be null");

        try {
            return createNewClient(settings);

        } catch (IllegalArgumentException e) {
            // Re-throw validation errors as-is
            log.error("Validation error while creating HyperV client: {}", e);
            // This catch must stay ahead of the generic one. Without it, bad input such as a blank
            // hostname or a port of "abc" would reach the caller wrapped as a ProviderException,
            // and the validation message would be hidden under the wrapper.
            throw e;

        } catch (Exception e) {
            log.error("Failed to create HyperV client: {}", e);
            // Any other failure during parsing or client creation is wrapped, and the original
            // exception is kept as the cause.
            throw new ProviderException("Failed to create HyperV provider client", e);
        }
    }

    /**
     * Create a new client instance
     */
    private HypervProviderClient createNewClient(ProviderSettings settings) {
        // Parsing throws IllegalArgumentException for a missing or blank hostname or username, for
        // a bad port, and for a password that is not a SecretValue.
        HVCredential credential = HVCredential.fromProviderSettings(settings);
        return HypervProviderClient.create(credential);
    }

    /**
     * Create HVCredential object from settings
     * Validates each property and throws error if validation fails
     */
    static HVCredential createHVCredentials(ProviderSettings settings) {
        final List<FieldValue> parameters = settings.getParameters();

        // An empty list is rejected here, so the later lookups never scan an empty list.
        if (parameters == null || parameters.isEmpty()) {
            throw new IllegalArgumentException("Parameters cannot be null or empty");
        }

        // Fields are read in this order, and the first one that fails throws. If both hostname and
        // port are missing, only the hostname error is reported.
        String hostname = extractField(parameters, "hostname");
        String username = extractField(parameters, "username");
        int port = extractIntField(parameters, "port");
        String thumbprint = extractOptionalField(parameters, "thumbprint");

        FieldValue passwordField = parameters.stream()
                .filter(f -> "password".equals(f.getKey()))
                .findFirst()
                .orElse(null);

        // A missing password entry makes passwordField null, and null fails this instanceof test.
        // A missing password and a plain PrimitiveValue password therefore both end at the
        // exception below.
        if (passwordField instanceof SecretValue secret) {
            char[] password = secret.reveal().toCharArray();
            // The hostname goes into the constructor's domain position, so HVCredential.getDomain
            // returns it.
            return new HVCredential(
                    settings.getProviderUuid(),
                    hostname,
                    username,
                    new String(password),
                    port,
                    thumbprint);
        }

        throw new IllegalArgumentException("Password is required and must be a secret value");

    }

    private static int extractIntField(List<FieldValue> parameters, String key) {
        if (parameters == null || parameters.isEmpty()) {
            throw new IllegalArgumentException("Parameters cannot be null or empty");
        }

        // Null entries and entries with other keys are skipped. Only the first entry with a
        // matching key is used, and any later duplicates are ignored.
        for (FieldValue field : parameters) {
            if (field == null || !Objects.equals(field.getKey(), key)) {
                continue;
            }

            Object value = extractValue(field);
            if (value == null) {
                throw new IllegalArgumentException(key + " is required but has no value");
            }

            try {
                // A numeric value is truncated, so 5985.7 becomes 5985. Text is trimmed before
                // parsing, so " 5986 " gives 5986, while "59x6" throws. No range check happens
                // here.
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

    private static String extractField(List<FieldValue> parameters, String key) {
        if (parameters == null || parameters.isEmpty()) {
            throw new IllegalArgumentException("Parameters cannot be null or empty");
        }

        for (FieldValue field : parameters) {
            if (field == null || !Objects.equals(field.getKey(), key)) {
                continue;
            }

            Object value = extractValue(field);
            // A whitespace-only value is rejected, but an accepted value is returned untrimmed.
            // For example, " host " comes back with its spaces.
            if (value == null || value.toString().trim().isEmpty()) {
                throw new IllegalArgumentException(key + " is required and cannot be empty");
            }

            return value.toString();
        }

        throw new IllegalArgumentException(key + " is required but not found");
    }

    private static String extractOptionalField(List<FieldValue> parameters, String key) {
        // Optional lookup never throws. A null list, an absent key or a null value all give null,
        // and an empty string is returned as "".
        if (parameters == null) {
            return null;
        }

        for (FieldValue field : parameters) {
            if (field == null || !Objects.equals(field.getKey(), key)) {
                continue;
            }

            Object value = extractValue(field);
            return value != null ? value.toString() : null;
        }

        return null;
    }

    /**
     * A FieldValue that is neither primitive nor secret gives null. The required-field helpers
     * then report it as missing, and the optional helper returns null.
     */
    private static Object extractValue(FieldValue field) {
        if (field instanceof PrimitiveValue primitive) {
            return primitive.getValue();
        }
        if (field instanceof SecretValue secret) {
            return secret.reveal();
        }

        log.warn("Unsupported FieldValue type: {}", field.getClass().getName());
        return null;
    }

    @Override
    public ProviderDescriptor getDescriptor() {
        // Every call returns the same shared descriptor instance.
        return DESCRIPTOR;
    }

    @Override
    public AuthSchemeProvider getAuthSchemeProvider() {
        // The provider keeps no state, so a new instance on each call behaves the same as a shared
        // one.
        return new HypervAuthSchemeProvider();
    }

    private static class HypervAuthSchemeProvider implements AuthSchemeProvider {
        @Override
        public List<AuthScheme> getSupportedAuthSchemes(FieldValue context) {
            // The context argument is not read. One scheme is always returned, listing the
            // definitions in the order hostname, username, password, port, thumbprint.
            AuthScheme authScheme = new AuthScheme(
                    AuthType.USERNAME_PASSWORD,
                    List.of(
                            HOSTNAME_FIELD,
                            USERNAME_FIELD,
                            PASSWORD_FIELD,
                            PORT_FIELD,
                            THUMBPRINT_FIELD));

            return List.of(authScheme);
        }
    }
}

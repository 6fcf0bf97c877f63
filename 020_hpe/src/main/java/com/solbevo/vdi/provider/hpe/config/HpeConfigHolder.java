/*
 * Reads the HPE connection settings from ProviderSettings once, in the constructor, and keeps the
 * provider UUID, a trimmed hostname and the API token secret as final fields exposed through
 * Lombok getters. Each extractor looks up its parameter by name. It throws ProviderException with
 * MISSING_REQUIRED_PARAMETER when the parameter is absent, and with INVALID_PARAMETER when the
 * value is the wrong kind or, for the hostname, blank. A holder that is successfully built
 * therefore has a non-blank hostname.
 */
package com.solbevo.vdi.provider.hpe.config;

import com.solbevo.vdi.provider.api.config.ProviderSettings;
import com.solbevo.vdi.provider.api.enums.ProviderType;
import com.solbevo.vdi.provider.api.exception.ProviderErrorType;
import com.solbevo.vdi.provider.api.exception.ProviderException;
import com.solbevo.vdi.provider.api.model.FieldValue;
import com.solbevo.vdi.provider.api.model.PrimitiveValue;
import com.solbevo.vdi.provider.api.model.Secret;
import com.solbevo.vdi.provider.api.model.SecretValue;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

@Getter
public class HpeConfigHolder {

    private final String providerUuid;
    private final String hostname;
    private final Secret apiToken;

    public HpeConfigHolder(ProviderSettings providerSettings) {
        this.providerUuid = providerSettings.getProviderUuid();
        // The hostname is checked before the token, so settings missing both report the hostname.
        this.hostname = extractHostname(providerSettings);
        // Only the inner Secret is kept; the wrapping SecretValue is discarded.
        this.apiToken = extractApiToken(providerSettings).getSecret();
    }

    private String extractHostname(ProviderSettings providerSettings) {
        FieldValue hostnameValue = providerSettings.getParameter("hostname")
                .orElseThrow(() -> new ProviderException(
                        ProviderErrorType.MISSING_REQUIRED_PARAMETER,
                        ProviderType.HPE_VME,
                        providerSettings.getProviderUuid(),
                        "Missing required parameter: hostname"));

        if (hostnameValue instanceof PrimitiveValue<?> primitiveValue) {
            // The cast expects a String payload. A primitive of any other type ends in
            // ClassCastException, not ProviderException.
            String hostname = (String) primitiveValue.getValue();
            // trimToNull strips surrounding whitespace and maps null, empty and whitespace-only
            // values to null. For example, " host.example " becomes host.example, while "   "
            // becomes null and is rejected below.
            String trimmed = StringUtils.trimToNull(hostname);
            if (trimmed == null) {
                throw new ProviderException(
                        ProviderErrorType.INVALID_PARAMETER,
                        ProviderType.HPE_VME,
                        providerSettings.getProviderUuid(),
                        "Parameter hostname must not be empty");
            }
            return trimmed;
        }

        // Reached when the hostname is present but is not a PrimitiveValue, for example a secret.
        throw new ProviderException(
                ProviderErrorType.INVALID_PARAMETER,
                ProviderType.HPE_VME,
                providerSettings.getProviderUuid(),
                "Parameter hostname must be a primitive value");
    }

    private SecretValue extractApiToken(ProviderSettings providerSettings) {
        FieldValue apiTokenValue = providerSettings.getParameter("apiToken")
                .orElseThrow(() -> new ProviderException(
                        ProviderErrorType.MISSING_REQUIRED_PARAMETER,
                        ProviderType.HPE_VME,
                        providerSettings.getProviderUuid(),
                        "Missing required parameter: apiToken"));

        // Only a SecretValue is accepted, so a token supplied as a plain primitive falls through
        // to the exception below.
        if (apiTokenValue instanceof SecretValue secretValue) {
            return secretValue;
        }

        throw new ProviderException(
                ProviderErrorType.INVALID_PARAMETER,
                ProviderType.HPE_VME,
                providerSettings.getProviderUuid(),
                "Parameter apiToken must be a secret value");
    }
}

/*
 * Registers the GDC provider with the platform: it creates clients from settings, describes the
 * provider type and supported versions, and declares a single service-account-key auth scheme with
 * the fields a user must supply.
 */
package com.solbevo.vdi.provider.gdc;

import com.solbevo.vdi.provider.api.ProviderClient;
import com.solbevo.vdi.provider.api.ProviderDescriptor;
import com.solbevo.vdi.provider.api.ProviderRegistration;
import com.solbevo.vdi.provider.api.auth.AuthScheme;
import com.solbevo.vdi.provider.api.auth.AuthSchemeProvider;
import com.solbevo.vdi.provider.api.auth.AuthType;
import com.solbevo.vdi.provider.api.config.ApiRequestParameterDefinition;
import com.solbevo.vdi.provider.api.config.FieldConfiguration;
import com.solbevo.vdi.provider.api.config.ProviderSettings;
import com.solbevo.vdi.provider.api.config.rule.ValidationRules;
import com.solbevo.vdi.provider.api.enums.ProviderType;
import com.solbevo.vdi.provider.gdc.util.GdcConstants;

import java.util.List;
import java.util.Optional;

public class GdcProviderRegistration implements ProviderRegistration {


    /**
     * Each call builds a new client, which creates and auth-checks its Kubernetes client
     * immediately, so invalid settings fail here.
     */
    public ProviderClient createClient(ProviderSettings settings) {
        return new GdcProviderClient(settings);
    }

    @Override
    public ProviderDescriptor getDescriptor() {
        // A new anonymous descriptor is returned on each call; it holds no state of its own.
        return new ProviderDescriptor() {


            @Override
            public List<String> getSupportedVersions() {
                return GdcConstants.SUPPORTED_VERSIONS;
            }

            @Override
            public ProviderType getProviderType() {
                return ProviderType.GDC;
            }

            @Override
            public Optional<FieldConfiguration> getAuthSchemeFieldConfiguration() {
                return Optional.empty();
            }

        };

    }

    @Override
    public AuthSchemeProvider getAuthSchemeProvider() {
        // The context argument is ignored; every call rebuilds the same single-scheme list.
        return (context) -> {
            ApiRequestParameterDefinition serviceAccountJsonDef =
                ApiRequestParameterDefinition.ofSecretEditable(
                    "serviceAccountKey",
                    true,
                    List.of(ValidationRules.notBlank())
                );

            ApiRequestParameterDefinition hostnameDef = ApiRequestParameterDefinition.ofString(
                "hostname",
                true,
                List.of(ValidationRules.notBlank(), ValidationRules.hostname()));

            // Port is optional; when it is given, the range rule limits it to 1 through 65535.
            ApiRequestParameterDefinition portDef = ApiRequestParameterDefinition.ofNumber(
                "port",
                false,
                List.of(ValidationRules.numberRange(1, 65535)));

            // This one scheme matches the only auth type GdcProviderClient accepts; any other type
            // is rejected when a client is built.
            return List.of(
                new AuthScheme(
                    AuthType.SERVICE_ACCOUNT_KEY_FILE,
                    List.of(serviceAccountJsonDef, hostnameDef, portDef)
                )
            );
        };
    }

    
}

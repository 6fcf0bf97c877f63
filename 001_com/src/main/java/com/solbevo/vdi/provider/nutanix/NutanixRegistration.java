/*
 * Registers the Nutanix provider with the framework. It builds clients from settings, returns the
 * shared descriptor and publishes the fields of the one supported username and password auth
 * scheme.
 */
package com.solbevo.vdi.provider.nutanix;

import com.solbevo.vdi.provider.api.ProviderClient;
import com.solbevo.vdi.provider.api.ProviderDescriptor;
import com.solbevo.vdi.provider.api.ProviderRegistration;
import com.solbevo.vdi.provider.api.auth.AuthScheme;
import com.solbevo.vdi.provider.api.auth.AuthSchemeProvider;
import com.solbevo.vdi.provider.api.auth.AuthType;
import com.solbevo.vdi.provider.api.config.ApiRequestParameterDefinition;
import com.solbevo.vdi.provider.api.config.ProviderSettings;
import com.solbevo.vdi.provider.api.config.rule.HostnameValidationRule;
import com.solbevo.vdi.provider.api.config.rule.ValidationRules;
import com.solbevo.vdi.provider.api.enums.FieldType;
import com.solbevo.vdi.provider.api.model.FieldValue;

import java.util.List;

public class NutanixRegistration implements ProviderRegistration {

    @Override
    public ProviderClient createClient(ProviderSettings settings) {
        // Settings are validated by NutanixConnectionConfig first, so invalid input throws before
        // any connection is initialized.
        NutanixConnectionConfig connectionConfig = new NutanixConnectionConfig(settings);
        return new NutanixClient(connectionConfig);
    }

    @Override
    public ProviderDescriptor getDescriptor() {
        return NutanixDescriptor.getNutanixDescriptor();
    }

    @Override
    public AuthSchemeProvider getAuthSchemeProvider() {
        // Each call returns a new provider object, but the field definitions it hands out are
        // static and shared.
        return new NutanixAuthSchemeProvider();
    }

    private static class NutanixAuthSchemeProvider implements AuthSchemeProvider {
        /**
         * The hostname is required and checked by HostnameValidationRule; the trailing nulls leave
         * object children, example and array item type unset.
         */
        private static final ApiRequestParameterDefinition HOSTNAME_FIELD =
                new ApiRequestParameterDefinition("hostname", FieldType.STRING, true, List.of(new HostnameValidationRule()), null, null, null);

        /**
         * The port is a required number that must not be null.
         */
        private static final ApiRequestParameterDefinition PORT_FIELD =
               new ApiRequestParameterDefinition("port", FieldType.NUMBER, true, List.of(ValidationRules.notNull()), null, null, null);

        /**
         * Username and password are editable fields, the password a secret, and both are required
         * and non-blank.
         */
        private static final ApiRequestParameterDefinition USERNAME_FIELD =
                ApiRequestParameterDefinition.ofStringEditable("username", true, List.of(ValidationRules.notBlank()));

        private static final ApiRequestParameterDefinition PASSWORD_FIELD =
                ApiRequestParameterDefinition.ofSecretEditable("password", true, List.of(ValidationRules.notBlank()));

        /**
         * The thumbprint is optional, but a supplied value must not be blank, which matches
         * NutanixConnectionConfig rejecting a blank thumbprint as well.
         */
        private static final ApiRequestParameterDefinition THUMBPRINT_FIELD =
                new ApiRequestParameterDefinition("thumbprint", FieldType.STRING, false, List.of(ValidationRules.notBlank()), null, null, null);

        @Override
        public List<AuthScheme> getSupportedAuthSchemes(FieldValue context) {
            // The context is not used; a single static auth scheme is returned
            AuthScheme authScheme = new AuthScheme(
                    AuthType.USERNAME_PASSWORD,
                    List.of(
                            HOSTNAME_FIELD,
                            PORT_FIELD,
                            USERNAME_FIELD,
                            PASSWORD_FIELD,
                            THUMBPRINT_FIELD
                    )
            );

            return List.of(authScheme);
        }
    }
}

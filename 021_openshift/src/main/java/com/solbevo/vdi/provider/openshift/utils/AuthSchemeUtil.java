package com.solbevo.vdi.provider.openshift.utils;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.api.auth.AuthScheme;
import com.solbevo.vdi.provider.api.auth.AuthType;
import com.solbevo.vdi.provider.api.config.ApiRequestParameterDefinition;
import com.solbevo.vdi.provider.api.config.ProviderSettings;
import com.solbevo.vdi.provider.api.config.rule.ValidationRules;
import com.solbevo.vdi.provider.api.model.FieldValue;
import com.solbevo.vdi.provider.api.model.PrimitiveValue;
import com.solbevo.vdi.provider.api.model.SecretValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import okhttp3.Credentials;

/**
 * Utility class to build authentication schemes from OpenShift configuration structure.
 */
public class AuthSchemeUtil {
    
    private static final Logger log = Logger.getLogger(AuthSchemeUtil.class);

    /**
     * Builds a username-password authentication scheme.
     *
     * @return the username-password authentication scheme
     */
    public static AuthScheme buildUsernamePasswordAuthScheme() {
        List<ApiRequestParameterDefinition> authParams = List.of(
                // OpenShift hostname
                ApiRequestParameterDefinition.ofString("hostname", true,
                        List.of(ValidationRules.notBlank())),
                // OpenShift port
                ApiRequestParameterDefinition.ofNumber("port", true,
                        List.of(ValidationRules.notNull())),
                // Username for authentication
                ApiRequestParameterDefinition.ofStringEditable("username", true,
                        List.of(ValidationRules.notBlank())),
                // Password for authentication
                ApiRequestParameterDefinition.ofSecretEditable("password", true,
                        List.of(ValidationRules.notBlank()))
        );

        return new AuthScheme(AuthType.USERNAME_PASSWORD, authParams);
    }

    /**
     * Builds the authentication schemes for the requested types.
     *
     * @param authTypes List of authentication types to include
     * @return List of authentication schemes based on requested types, or null if none requested
     */
    public static List<AuthScheme> buildMultipleAuthSchemes(List<AuthType> authTypes) {
        if (authTypes == null || authTypes.isEmpty()) {
            return null;
        }
        
        List<AuthScheme> authSchemes = new ArrayList<>();

        for (AuthType authType : authTypes) {
            switch (authType) {
                case USERNAME_PASSWORD -> authSchemes.add(buildUsernamePasswordAuthScheme());
                default -> {
                    // Other auth types are ignored
                    continue;
                }
            }
        }

        return authSchemes;
    }

    /**
     * Gets the username-password value as basic authentication string.
     *
     * @param providerSettings the provider settings containing credentials
     * @return the basic auth string (Base64 encoded), or null if not found
     */
    public static String getCredentialsAsString(ProviderSettings providerSettings) {
        return switch (providerSettings.getAuthType()) {
            case USERNAME_PASSWORD ->
                    extractUsernamePasswordCredentialsAsBasic(
                            providerSettings.getParameter("username"),
                            providerSettings.getParameter("password")
                    );
            // Other auth types are not supported
            default -> null;
        };
    }

    /**
     * Extracts username-password credentials as basic auth string.
     *
     * @param usernameFV username field value
     * @param passwordFV password field value
     * @return basic auth string (Authorization: Basic base64(username:password)), or null if invalid
     */
    private static String extractUsernamePasswordCredentialsAsBasic(
                Optional<FieldValue> usernameFV,
                Optional<FieldValue> passwordFV
    ) {
        if (usernameFV.isPresent() && usernameFV.get() instanceof PrimitiveValue usernamePV &&
            passwordFV.isPresent() && passwordFV.get() instanceof SecretValue passwordSV) {
            String username = (String) usernamePV.getValue();
            String password = passwordSV.reveal();
                return Credentials.basic(username, password);
            }
        return null;
    }

}

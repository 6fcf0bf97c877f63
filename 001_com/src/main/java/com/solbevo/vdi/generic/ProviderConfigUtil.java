/*
 * Resolves the auth request parameter definitions that a registered provider type declares for one
 * auth type. getAuthParamDefn calls getAuthScheme, which calls getAuthSchemes, which calls
 * getProviderRegistration to read the shared ProviderRegistry singleton; each level passes its
 * result back up. Missing schemes or parameters become empty lists along the way. A bad type name,
 * an unregistered type or an absent auth scheme ends in an exception instead.
 */
package com.solbevo.vdi.generic;

import com.solbevo.vdi.exception.DesktopControllerFault;
import com.solbevo.vdi.exception.UnsupportedCapacityProviderAuthSchemeException;
import com.solbevo.vdi.exception.UnsupportedCapacityProviderTypeException;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.api.ProviderRegistration;
import com.solbevo.vdi.provider.api.auth.AuthScheme;
import com.solbevo.vdi.provider.api.auth.AuthSchemeProvider;
import com.solbevo.vdi.provider.api.auth.AuthType;
import com.solbevo.vdi.provider.api.config.ApiRequestParameterDefinition;
import com.solbevo.vdi.provider.api.enums.ProviderType;
import com.solbevo.vdi.provider.api.registry.ProviderRegistry;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class ProviderConfigUtil {

    private ProviderConfigUtil() {}

    private static final Logger log = Logger.getLogger(ProviderConfigUtil.class);
    /**
     * Retrieves API request parameter definitions for a specific provider and auth
     * type.
     *
     * @param providerType the provider type
     * @param authType the auth type
     * @return list of parameter definitions (never null)
     */
    public static List<ApiRequestParameterDefinition> getAuthParamDefn(String providerType, AuthType authType) throws
            UnsupportedCapacityProviderAuthSchemeException, UnsupportedCapacityProviderTypeException {

        // Throws before any parameters are read when the type is unregistered or offers no scheme
        // for this auth type.
        AuthScheme authScheme = getAuthScheme(providerType, authType);

        List<ApiRequestParameterDefinition> paramDefs = authScheme.getAuthParams();

        // A scheme that exists but declares no parameters is not an error: null and empty both
        // return an empty list, so callers never get null.
        if (paramDefs == null || paramDefs.isEmpty()) {
            log.warn("No auth params found for provider type '{}' and auth type '{}'", providerType, authType);
            return Collections.emptyList();
        }

        return paramDefs;
    }

    private static AuthScheme getAuthScheme(String providerType, AuthType authType)
            throws UnsupportedCapacityProviderTypeException, UnsupportedCapacityProviderAuthSchemeException {

        List<AuthScheme> authSchemes = getAuthSchemes(providerType);

        // Null entries are skipped and the first scheme whose auth type is identical to the
        // requested one is returned. An empty list from getAuthSchemes, as when the provider has
        // no AuthSchemeProvider, reaches orElseThrow, so that case is reported as an unsupported
        // auth scheme rather than an unsupported type.
        return authSchemes.stream()
                .filter(Objects::nonNull)
                .filter(s -> s.getAuthType() == authType)
                .findFirst()
                .orElseThrow(() -> {
                    log.error("Auth scheme '{}' not found for provider '{}'", authType, providerType);
                    return new UnsupportedCapacityProviderAuthSchemeException(
                            String.format(
                                    "The specified auth scheme '%s' is not supported.", authType),
                            DesktopControllerFault.FaultType.UNSUPPORTED_CAPACITY_PROVIDER_AUTH_SCHEME);
                });
    }

    private static ProviderRegistration getProviderRegistration(String providerType)
        throws UnsupportedCapacityProviderTypeException {

// Null or blank names fail with an unchecked IllegalArgumentException, not with the checked
// unsupported-type exception declared here.
if (providerType == null || providerType.isBlank()) {
    throw new IllegalArgumentException("providerType is invalid");
}

// The name goes to ProviderType.valueOf exactly as given; a known type with no registration is
// handled just below.
ProviderRegistration providerRegistration =
        ProviderRegistry.getInstance()
                .getRegistration(ProviderType.valueOf(providerType));

if (providerRegistration == null) {
    throw new UnsupportedCapacityProviderTypeException(
            String.format("The specified capacity provider type is unsupported: %s", providerType),
            DesktopControllerFault.FaultType.UNSUPPORTED_CAPACITY_PROVIDER_TYPE);
}

return providerRegistration;
}

    private static List<AuthScheme> getAuthSchemes(String providerType) throws UnsupportedCapacityProviderTypeException {

        ProviderRegistration providerRegistration = getProviderRegistration(providerType);

        AuthSchemeProvider authSchemeProvider = providerRegistration.getAuthSchemeProvider();

        if (authSchemeProvider == null) {
            log.warn("AuthSchemeProvider is null for provider type '{}'", providerType);
            return Collections.emptyList();
        }

        List<AuthScheme> schemes = authSchemeProvider.getSupportedAuthSchemes(null);

        if (schemes == null || schemes.isEmpty()) {
            log.warn("No auth schemes returned for provider type '{}'", providerType);
            return Collections.emptyList();
        }

        return schemes;
    }
}

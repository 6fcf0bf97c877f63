/*
 * Turns stored provider configuration into the objects used to reach a capacity provider.
 * buildProviderSettings uses the auth parameter definitions to convert an auth data map into typed
 * FieldValues for the provider registry. The buildCpeInitSpec and buildProviderConnectionSpec
 * overloads reduce a provider to an endpoint URL and an identifier for clone prep. Both paths
 * attach a CapacityProviderTrustManager for the provider's host and port, using 443 when no port
 * is known, and the class keeps no state.
 */
package com.solbevo.vdi.generic;

import com.solbevo.daas.cloneprep.model.cpe.CpeInitSpec;
import com.solbevo.daas.cloneprep.model.cpe.ProviderConfig.ProviderConnectionId;
import com.solbevo.daas.cloneprep.model.cpe.ProviderConfig.ProviderConnectionSpec;
import com.solbevo.daas.cloneprep.service.ClonePrepInvalidParamFault;
import com.solbevo.vdi.adamwrapper.objects.CapacityProvider;
import com.solbevo.vdi.crypto.DestroyableString;
import com.solbevo.vdi.desktopcontroller.CapacityProviderTrustManager;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.provider.api.auth.AuthType;
import com.solbevo.vdi.provider.api.config.ApiRequestParameterDefinition;
import com.solbevo.vdi.provider.api.config.ProviderSettings;
import com.solbevo.vdi.provider.api.enums.FieldType;
import com.solbevo.vdi.provider.api.enums.ProviderType;
import com.solbevo.vdi.provider.api.model.FieldValue;
import com.solbevo.vdi.provider.api.model.PrimitiveValue;
import com.solbevo.vdi.provider.api.model.SecretValue;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class ProviderSpecBuilder {

    private ProviderSpecBuilder() {
    }

    /**
     * Added in front of endpoints that have no scheme, so that a bare host parses as an HTTPS URL.
     */
    private static final String HTTPS_PREFIX = "https://";
    private static final int DEFAULT_HTTPS_PORT = 443;

    public static ProviderSettings buildProviderSettings(String providerId,
            String providerType, Map<String, Object> authData, AuthType authType, List<ApiRequestParameterDefinition> parameterDefinitions) {
        List<FieldValue> parameters = toFieldValues(parameterDefinitions, authData);

        // A trust manager is built only when authData holds a String under "hostname", and "port"
        // must be an Integer or absent. For example, {hostname=host1} gives a trust manager for
        // host1:443, and a map with no hostname leaves the settings with null.
        CapacityProviderTrustManager useCpProviderX509TrustManager = Optional.ofNullable((String) authData.get("hostname"))
                .map(hostName -> {
                    Integer port = (Integer) authData.get("port");
                    return new CapacityProviderTrustManager(hostName, port != null ? port : DEFAULT_HTTPS_PORT);
                })
                .orElse(null);

        return new ProviderSettings(providerId, ProviderType.valueOf(providerType), authType,
                parameters, useCpProviderX509TrustManager);
    }

    /**
     * Output order follows the definitions, and keys in values that have no definition are
     * dropped. The result is an unmodifiable copy, and a null definitions list fails with a
     * NullPointerException in the loop.
     */
    public static List<FieldValue> toFieldValues(List<ApiRequestParameterDefinition> definitions,
            Map<String, Object> values) {
        List<FieldValue> parameters = new ArrayList<>();
        for (ApiRequestParameterDefinition def : definitions) {
            // A missing key and a key mapped to null are treated alike: the parameter is left out.
            if (!values.containsKey(def.getKey())) {
                continue;
            }
            Object value = values.get(def.getKey());
            if (value == null) {
                continue;
            }
            FieldValue fieldValue = convert(def, value);
            parameters.add(fieldValue);
        }

        return List.copyOf(parameters);
    }

    /**
     * The wrapper is chosen from the declared field type, not from the value's class, so a Number
     * under a STRING definition fails with a ClassCastException. SECRET values must be cipher
     * strings and are wrapped as a DestroyableString inside a DecryptionHandler. Any other type is
     * stored as text, so Boolean true becomes "true".
     */
    private static FieldValue convert(ApiRequestParameterDefinition def, Object value) {
        FieldType type = def.getType();
        String key = def.getKey();

        return switch (type) {
            case SECRET -> new SecretValue(key,
                    new DecryptionHandler(DestroyableString.fromCipherString((String) value, true)));
            case STRING -> new PrimitiveValue<>(key, (String) value);
            case NUMBER -> new PrimitiveValue<>(key, (Number) value);
            default -> new PrimitiveValue<>(key, String.valueOf(value));
        };
    }

    /**
     * Puts a single connection spec, keyed by the provider's cn, in an init spec stamped with this
     * cluster's GUID; the list from List.of cannot be modified.
     */
    public static CpeInitSpec buildCpeInitSpec(CapacityProvider capacityProvider) throws ClonePrepInvalidParamFault {
        CpeInitSpec cpeInitSpec = new CpeInitSpec();
        cpeInitSpec.clientUUID = DesktopTracker.getInstance().getClusterGuid();
        ProviderConnectionSpec providerConnectionSpec = buildProviderConnectionSpec(capacityProvider);
        cpeInitSpec.providerConnSpecList =  List.of(providerConnectionSpec);
        return cpeInitSpec;
    }

    /**
     * Works like the CapacityProvider overload, except that the connection is keyed by the
     * config's id.
     */
    public static CpeInitSpec buildCpeInitSpec(ProviderConfig capacityProvider) throws ClonePrepInvalidParamFault {
        CpeInitSpec cpeInitSpec = new CpeInitSpec();
        cpeInitSpec.clientUUID = DesktopTracker.getInstance().getClusterGuid();
        ProviderConnectionSpec providerConnectionSpec = buildProviderConnectionSpec(capacityProvider);
        cpeInitSpec.providerConnSpecList = List.of(providerConnectionSpec);
        return cpeInitSpec;
    }

    public static ProviderConnectionSpec buildProviderConnectionSpec(ProviderConfig capacityProvider) {
        return buildProviderConnectionSpec(capacityProvider.getUrl(), capacityProvider.getId());
    }

    public static ProviderConnectionSpec buildProviderConnectionSpec(CapacityProvider capacityProvider) {
        return buildProviderConnectionSpec(capacityProvider.getUrl(), capacityProvider.getCn());
    }

    public static ProviderConnectionSpec buildProviderConnectionSpec(String endpointUrl, String cn) {
        // Normalize URL if scheme is missing
        if (!endpointUrl.matches("(?is)[a-z][a-z0-9+.-]*://.*")) {
            endpointUrl = HTTPS_PREFIX + endpointUrl;
        }

        URL url = toUrl(endpointUrl);

        int port = url.getPort() == -1 ? DEFAULT_HTTPS_PORT : url.getPort();

        ProviderConnectionSpec spec = new ProviderConnectionSpec();
        // Every spec built here is tagged as a generic provider, whatever the provider's own type.
        spec.providerType = com.solbevo.daas.cloneprep.model.cpe.ProviderType.Generic_Provider;

        ProviderConnectionId id = new ProviderConnectionId();
        id.urlEndPoint = endpointUrl;
        id.uuid = cn;
        spec.providerConnId = id;

        spec.x509TrustManager = new CapacityProviderTrustManager(url.getHost(), port);
        return spec;
    }

    /**
     * Turns the checked MalformedURLException into an unchecked IllegalArgumentException that
     * keeps the cause, so callers need no throws clause.
     */
    private static URL toUrl(String endpointUrl) {
        try {
            return new URL(endpointUrl);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Invalid endpoint URL: " + endpointUrl, e);
        }
    }
}

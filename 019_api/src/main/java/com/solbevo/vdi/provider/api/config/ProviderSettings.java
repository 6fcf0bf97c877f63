package com.solbevo.vdi.provider.api.config;

import com.solbevo.vdi.provider.api.auth.AuthType;
import com.solbevo.vdi.provider.api.enums.ProviderType;
import com.solbevo.vdi.provider.api.model.FieldValue;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.net.ssl.X509TrustManager;

/**
 * Immutable runtime configuration of a provider.
 * 
 * This object encapsulates:
 * <ul>
 * <li>The provider identity (UUID and type)</li>
 * <li>The authentication strategy in use</li>
 * <li>The runtime parameters</li>
 * <li>An optional custom {@link X509TrustManager} for TLS connections</li>
 * </ul>
 */
public final class ProviderSettings {

    /**
     * Holds the provider identity, auth type, runtime parameters and an optional trust manager;
     * all fields are final.
     */
    private final String providerUuid;
    private final ProviderType providerType;
    private final AuthType authType;
    private final List<FieldValue> parameters;
    private final X509TrustManager trustManager;

    /**
     * Creates a new ProviderSettings instance.
     *
     * @param providerUuid The unique provider identifier.
     * @param providerType The provider type.
     * @param authType The authentication type.
     * @param parameters The list of runtime parameter values.
     * @param trustManager Optional custom TrustManager for TLS validation.
     * 
     * @throws NullPointerException Implicitly via {@link Objects#requireNonNull},
     * in case of :
     *                              <ul>
     *                              <li>{@code providerUuid} is {@code null}</li>
     *                              <li>{@code providerType} is {@code null}</li>
     *                              <li>{@code authType} is {@code null}</li>
     *                              <li>{@code parameters} is {@code null}</li>
     *                              </ul>
     */
    public ProviderSettings(
            String providerUuid,
            ProviderType providerType,
            AuthType authType,
            List<FieldValue> parameters,
            X509TrustManager trustManager) {

        // The four required values are checked in declaration order, so the first null argument
        // decides which message the NullPointerException carries.
        this.providerUuid = Objects.requireNonNull(providerUuid, "providerUuid must not be null");
        this.providerType = Objects.requireNonNull(providerType, "providerType must not be null");
        this.authType = Objects.requireNonNull(authType, "authType must not be null");
        // The list is stored as passed in, and getParameter searches this same list.
        this.parameters = Objects.requireNonNull(parameters, "parameters must not be null");
        // May be null; a null value means no custom trust manager is configured.
        this.trustManager = trustManager;
    }

    /**
     * Returns the authentication type configured for this provider.
     *
     * @return The {@link AuthType}.
     */
    public AuthType getAuthType() {
        return authType;
    }

    /**
     * Returns an immutable copy of all runtime parameter fields.
     *
     * <p>
     * The returned list:
     * <ul>
     * <li>Cannot be modified</li>
     * <li>Preserves insertion order</li>
     * <li>Does not allow {@code null} elements</li>
     * </ul>
     * </p>
     *
     * @return Immutable list of {@link FieldValue} entries.
     */
    public List<FieldValue> getParameters() {
        // Builds a new unmodifiable copy on every call. List.copyOf throws NullPointerException if
        // the stored list contains a null element.
        return List.copyOf(parameters);
    }

    /**
     * Returns the optional custom trust manager used for TLS connections.
     *
     * @return The configured {@link X509TrustManager}, or {@code null} if none.
     */
    public X509TrustManager getTrustManager() {
        return trustManager;
    }

    /**
     * Returns the unique provider UUID.
     *
     * @return Provider UUID.
     */
    public String getProviderUuid() {
        return providerUuid;
    }

    /**
     * Returns the provider type.
     *
     * @return The {@link ProviderType}.
     */
    public ProviderType getProviderType() {
        return providerType;
    }

    /**
     * Retrieves a specific runtime parameter field from the configured fields.
     *
     * @param key The parameter key.
     * @return An {@link Optional} containing the {@link FieldValue} if found,
     *         otherwise {@link Optional#empty()}.
     */
    public Optional<FieldValue> getParameter(String key) {
        // With duplicate keys, the first match in list order wins. An unknown key gives
        // Optional.empty().
        return parameters.stream().filter(p -> p.getKey().equals(key)).findFirst();
    }
}

package com.solbevo.vdi.provider.gdc.util;

import com.solbevo.vdi.provider.api.config.rule.ValidationRules;
import com.solbevo.vdi.provider.api.enums.ProviderType;
import com.solbevo.vdi.provider.api.exception.ProviderErrorType;
import com.solbevo.vdi.provider.api.exception.ProviderException;

import java.lang.reflect.Constructor;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.HttpUrl;

/**
 * SSL/TLS and URL normalization helpers for the GDC provider.
 */
public final class GdcSslUtil {

    private static final String CAPACITY_PROVIDER_TRUST_MANAGER =
            "com.solbevo.vdi.desktopcontroller.CapacityProviderTrustManager";
    private static final String AUTHENTICATION_TRUST_MANAGER_ERROR =
            "CapacityProviderTrustManager is required to establish trusted TLS for the GDC authentication endpoint.";

    /** Accepts any hostname during the TLS handshake. */
    public static final HostnameVerifier TRUST_ALL_HOSTNAMES = (hostname, session) -> true;

    /**
     * Builds an {@link SSLContext} using the given trustManager.
     *
     * @param trustManager {@link X509TrustManager} for server certificate validation.
     */
    public static SSLContext createSslContext(X509TrustManager trustManager)
            throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
        return sslContext;
    }

    /**
     * Builds the TLS trust manager for the GDC authentication endpoint, bound to
     * the endpoint's host and port.
     *
     * @param providerUuid          Capacity Provider UUID used in validation error context.
     * @param authenticationEndpoint authentication endpoint URL.
     */
    public static X509TrustManager buildAuthenticationEndpointTrustManager(String providerUuid,
            String authenticationEndpoint) {
        HttpUrl authenticationUrl = parseHttpsUrl(authenticationEndpoint,
                providerUuid,
                "authentication endpoint");
        return createCapacityProviderTrustManager(providerUuid, authenticationUrl);
    }

    /**
     * Returns {@code trustManager} or throws if none was supplied.
     *
     * @param providerUuid Capacity Provider UUID.
     */
    public static X509TrustManager requireTrustManager(X509TrustManager trustManager, String providerUuid) {
        if (trustManager == null) {
            throw new ProviderException(ProviderErrorType.INVALID_CONFIGURATION, ProviderType.GDC, providerUuid,
                    "No TrustManager was supplied for this GDC provider.");
        }
        return trustManager;
    }

    /**
     * Normalizes an HTTPS endpoint URL. An explicit {@code port} adds a port when the
     * URL does not already include one.
     *
     * @param url               endpoint URL (must use HTTPS).
     * @param providerUuid      Capacity Provider UUID used in validation errors.
     * @param label             human-readable label used in error messages.
     * @param optionalPort      optional port in 1-65535.
     */
    public static String normalizeHttpsEndpointUrl(String url,
            String providerUuid,
            String label,
            Integer optionalPort) {
        HttpUrl parsed = parseHttpsUrl(url, providerUuid, label);
        if (optionalPort != null && (optionalPort < 1 || optionalPort > 65535)) {
            throw new ProviderException(ProviderErrorType.INVALID_CONFIGURATION, ProviderType.GDC, providerUuid,
                    "GDC " + label + " port must be between 1 and 65535: " + optionalPort);
        }

        if (optionalPort != null && !hasExplicitPort(url)) {
            parsed = parsed.newBuilder().port(optionalPort).build();
        }
        return parsed.toString().replaceAll("/$", "");
    }

    /**
     * Builds the GDC management API base URL from a bare server host and optional port.
     *
     * @param optionalPort optional port in the range {@code 1}-{@code 65535}, or {@code null}
     *        for the standard HTTPS port.
     */
    public static String normalizeManagementApiUrl(String serverName,
            String providerUuid,
            Integer optionalPort) {
        if (!ValidationRules.hostname().validate(serverName)) {
            throw new ProviderException(ProviderErrorType.INVALID_CONFIGURATION, ProviderType.GDC, providerUuid,
                    "GDC management API server must be a valid hostname: " + serverName);
        }
        if (optionalPort != null && (optionalPort < 1 || optionalPort > 65535)) {
            throw new ProviderException(ProviderErrorType.INVALID_CONFIGURATION, ProviderType.GDC, providerUuid,
                    "GDC management API server port must be between 1 and 65535: " + optionalPort);
        }

        HttpUrl.Builder url = new HttpUrl.Builder().scheme("https").host(serverName);
        if (optionalPort != null) {
            url.port(optionalPort);
        }
        return url.build().toString().replaceAll("/$", "");
    }

    private static X509TrustManager createCapacityProviderTrustManager(String providerUuid, HttpUrl authenticationUrl) {
        try {
            Class<?> trustManagerClass = Class.forName(CAPACITY_PROVIDER_TRUST_MANAGER);
            Constructor<?> constructor = trustManagerClass.getConstructor(String.class, int.class);
            Object trustManager = constructor.newInstance(authenticationUrl.host(), authenticationUrl.port());
            if (trustManager instanceof X509TrustManager x509TrustManager) {
                return x509TrustManager;
            }
        } catch (ReflectiveOperationException e) {
            throw new ProviderException(ProviderErrorType.INVALID_CONFIGURATION, ProviderType.GDC, providerUuid,
                    AUTHENTICATION_TRUST_MANAGER_ERROR, e);
        }
        throw new ProviderException(ProviderErrorType.INVALID_CONFIGURATION, ProviderType.GDC, providerUuid,
                AUTHENTICATION_TRUST_MANAGER_ERROR);
    }

    private static HttpUrl parseHttpsUrl(String endpoint, String providerUuid, String label) {
        if (endpoint == null || endpoint.isBlank()) {
            throw new ProviderException(ProviderErrorType.INVALID_CONFIGURATION, ProviderType.GDC, providerUuid,
                    "GDC " + label + " URL is required to resolve TLS trust.");
        }

        String url = endpoint.trim();
        HttpUrl parsed = HttpUrl.parse(withHttpsScheme(url));
        if (parsed == null || !"https".equalsIgnoreCase(parsed.scheme()) || parsed.host().isEmpty()) {
            throw new ProviderException(ProviderErrorType.INVALID_CONFIGURATION, ProviderType.GDC, providerUuid,
                    "GDC " + label + " must be a valid HTTPS URL: " + endpoint);
        }
        return parsed;
    }

    private static boolean hasExplicitPort(String url) {
        return URI.create(withHttpsScheme(url.trim())).getPort() != -1;
    }

    private static String withHttpsScheme(String url) {
        return url.contains("://") ? url : "https://" + url;
    }

    private GdcSslUtil() {
    }
}

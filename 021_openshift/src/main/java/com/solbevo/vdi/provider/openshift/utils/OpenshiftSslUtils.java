/*
 * Builds the X509TrustManager used for TLS to an OpenShift API or OAuth endpoint. Both public
 * builders check the settings and parse the URL with OkHttp's HttpUrl. resolveHostTrustManager
 * then takes the settings trust manager. When a host-specific manager can also be built
 * reflectively for the parsed host and port, it wraps both in a composite that accepts a chain if
 * either one accepts it. Bad input raises ProviderException with INVALID_CONFIGURATION. A failure
 * to load or construct the optional class is only logged, and the settings manager is returned
 * alone.
 */
package com.solbevo.vdi.provider.openshift.utils;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.api.config.ProviderSettings;
import com.solbevo.vdi.provider.api.enums.ProviderType;
import com.solbevo.vdi.provider.api.exception.ProviderErrorType;
import com.solbevo.vdi.provider.api.exception.ProviderException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Objects;

import javax.net.ssl.X509TrustManager;

import okhttp3.HttpUrl;

/**
 * HTTPS trust configuration for OpenShift API and OAuth clients.
 * <p>
 * Always resolves to a concrete {@link X509TrustManager}: the settings TrustManager, combined with a
 * host-specific {@value #CAPACITY_PROVIDER_TRUST_MANAGER} when that optional class is on the classpath.
 * It is loaded reflectively, so this module does not depend on it at compile time.
 */
public final class OpenshiftSslUtils {

    private static final Logger log = Logger.getLogger(OpenshiftSslUtils.class);

    /**
     * Looked up with Class.forName on every call. The class must have a public (String, int)
     * constructor, because getConstructor finds only public constructors.
     */
    private static final String CAPACITY_PROVIDER_TRUST_MANAGER =
            "com.solbevo.vdi.desktopcontroller.CapacityProviderTrustManager";

    private OpenshiftSslUtils() {
    }

    /**
     * Builds a trust manager for OpenShift REST API calls.
     *
     * @param settings provider settings (must include a non-null {@link ProviderSettings#getTrustManager()})
     * @param apiUrl   OpenShift API base URL (host/port extracted for trust resolution)
     */
    public static X509TrustManager buildApiTrustManager(ProviderSettings settings, String apiUrl) {
        // Runs before settings.getProviderUuid() so that null settings raise a ProviderException
        // instead of a NullPointerException.
        requireSettings(settings);
        // HttpUrl fills in the scheme's default port, so an https URL with no explicit port passes
        // 443 on to trust resolution.
        HttpUrl url = requireHttpUrl(apiUrl, settings.getProviderUuid());
        return resolveHostTrustManager(settings, url.host(), url.port(), "API");
    }

    /**
     * Builds a trust manager for OpenShift OAuth token requests.
     *
     * @param settings provider settings
     * @param oauthUrl OAuth base URL
     */
    public static X509TrustManager buildOAuthTrustManager(ProviderSettings settings, String oauthUrl) {
        requireSettings(settings);
        HttpUrl url = requireHttpUrl(oauthUrl, settings.getProviderUuid());
        return resolveHostTrustManager(settings, url.host(), url.port(), "OAuth");
    }

    /**
     * Validates that a direct {@link X509TrustManager} was supplied for the settings path.
     */
    public static X509TrustManager requireTrustManager(X509TrustManager trustManager, String providerUuid) {
        // The error carries the provider UUID so the configuration fault can be traced to a
        // specific provider.
        if (trustManager == null) {
            throw new ProviderException(
                    ProviderErrorType.INVALID_CONFIGURATION,
                    ProviderType.OPENSHIFT,
                    providerUuid,
                    "No TrustManager was supplied for this OpenShift provider.");
        }
        log.debug("Using TrustManager {} for OpenShift TLS", trustManager.getClass().getName());
        return trustManager;
    }

    private static X509TrustManager resolveHostTrustManager(
            ProviderSettings settings,
            String hostname,
            int port,
            String endpointLabel) {
        // Checked before the optional host manager is attempted, so a missing settings manager
        // fails even when the host manager could be built. The settings manager is also what this
        // method returns when no host manager is available.
        X509TrustManager settingsTm = requireTrustManager(settings.getTrustManager(), settings.getProviderUuid());
        // A new instance is created reflectively for each call, bound to this exact host and port.
        X509TrustManager hostTm = tryCreateCapacityProviderTrustManager(hostname, port);
        if (hostTm == null) {
            log.debug("CapacityProviderTrustManager unavailable; using settings TrustManager for OpenShift {} endpoint {}:{}",
                    endpointLabel, hostname, port);
            return settingsTm;
        }
        log.debug("Using composite TrustManager for OpenShift {} endpoint {}:{}", endpointLabel, hostname, port);
        // The host manager goes in as primary, so it is consulted first and the settings manager
        // only runs after the host manager rejects the chain.
        return composite(hostTm, settingsTm);
    }

    /**
     * Creates {@value #CAPACITY_PROVIDER_TRUST_MANAGER} when present on the classpath.
     */
    static X509TrustManager tryCreateCapacityProviderTrustManager(String hostname, int port) {
        try {
            // A ClassNotFoundException here is the normal case when the optional module is absent,
            // so it is logged only at trace level.
            Class<?> clazz = Class.forName(CAPACITY_PROVIDER_TRUST_MANAGER);
            Constructor<?> ctor = clazz.getConstructor(String.class, int.class);
            Object instance = ctor.newInstance(hostname, port);
            // An instance that does not implement X509TrustManager is discarded, and the caller
            // falls back to the settings manager.
            if (instance instanceof X509TrustManager tm) {
                return tm;
            }
            log.warn("{} did not implement X509TrustManager", CAPACITY_PROVIDER_TRUST_MANAGER);
            return null;
        } catch (ClassNotFoundException e) {
            log.trace("CapacityProviderTrustManager not on classpath: {}", e.toString());
            return null;
        } catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
            log.warn("Failed to construct CapacityProviderTrustManager for {}:{}: {}", hostname, port, e.toString());
            return null;
        }
    }

    /**
     * Tries {@code primary} checks first, then {@code secondary}. Certificates are trusted if either accepts them.
     */
    static X509TrustManager composite(X509TrustManager primary, X509TrustManager secondary) {
        Objects.requireNonNull(primary, "primary");
        Objects.requireNonNull(secondary, "secondary");
        return new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // Only a CertificateException falls through to the secondary manager. If the
                // secondary also rejects, its exception is the one thrown and the primary's is
                // dropped. An unchecked exception from the primary is not caught, so the secondary
                // is not tried.
                try {
                    primary.checkClientTrusted(chain, authType);
                } catch (CertificateException first) {
                    secondary.checkClientTrusted(chain, authType);
                }
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                try {
                    primary.checkServerTrusted(chain, authType);
                } catch (CertificateException first) {
                    secondary.checkServerTrusted(chain, authType);
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                // The two issuer lists are concatenated without removing duplicates. If either
                // list is null or empty, the other is returned as is, and two empty or null lists
                // produce an empty array.
                X509Certificate[] a = primary.getAcceptedIssuers();
                X509Certificate[] b = secondary.getAcceptedIssuers();
                if (a == null || a.length == 0) {
                    return b != null ? b : new X509Certificate[0];
                }
                if (b == null || b.length == 0) {
                    return a;
                }
                // For example, 2 primary issuers and 3 secondary issuers give an array of 5
                // entries, with the primary issuers first.
                X509Certificate[] combined = new X509Certificate[a.length + b.length];
                System.arraycopy(a, 0, combined, 0, a.length);
                System.arraycopy(b, 0, combined, a.length, b.length);
                return combined;
            }
        };
    }

    private static void requireSettings(ProviderSettings settings) {
        if (settings == null) {
            throw new ProviderException(
                    ProviderErrorType.INVALID_CONFIGURATION,
                    ProviderType.OPENSHIFT,
                    null,
                    "Provider settings are required to establish TLS trust for OpenShift.");
        }
    }

    private static HttpUrl requireHttpUrl(String endpointUrl, String providerUuid) {
        // A null or blank URL is rejected before parsing, with its own error message.
        if (endpointUrl == null || endpointUrl.isBlank()) {
            throw new ProviderException(
                    ProviderErrorType.INVALID_CONFIGURATION,
                    ProviderType.OPENSHIFT,
                    providerUuid,
                    "OpenShift URL is required to resolve API/OAuth trust hosts.");
        }
        HttpUrl url = HttpUrl.parse(endpointUrl);
        // HttpUrl.parse returns null for anything that is not a well-formed http or https URL,
        // such as a string without a scheme.
        if (url == null || url.host().isEmpty()) {
            throw new ProviderException(
                    ProviderErrorType.INVALID_CONFIGURATION,
                    ProviderType.OPENSHIFT,
                    providerUuid,
                    "Invalid OpenShift URL for TLS trust: " + endpointUrl);
        }
        return url;
    }
}

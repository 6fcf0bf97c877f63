package com.solbevo.vdi.provider.openshift.utils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.api.config.ProviderSettings;
import com.solbevo.vdi.provider.api.enums.ProviderType;
import com.solbevo.vdi.provider.api.exception.ProviderErrorType;
import com.solbevo.vdi.provider.api.exception.ProviderException;
import com.solbevo.vdi.provider.common.http.HttpClientConfig;
import com.solbevo.vdi.provider.common.http.HttpClientFactory;

import java.io.IOException;

import javax.net.ssl.SSLHandshakeException;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.tls.OkHostnameVerifier;

import retrofit2.converter.jackson.JacksonConverterFactory;

/**
 * Utility class for building OpenShift {@link OkHttpClient} instances with Retrofit converters
 * and applying shared connection settings from provider settings.
 */
public final class OpenshiftHttpUtil {

    private static final Logger log = Logger.getLogger(OpenshiftHttpUtil.class);

    private OpenshiftHttpUtil() {
    }

    /** HTTP client plus Retrofit metadata for OpenShift API requests. */
    public record ApiClientBundle(OkHttpClient apiClient, HttpClientConfig config, String apiServiceUrl) {
    }

    /**
     * Creates an OkHttp client configured for the OpenShift API server with a reusable {@link HttpClientConfig}.
     */
    public static ApiClientBundle createApiHttpClient(String openshiftUrl, ProviderSettings settings) {
        String apiServiceUrl = requireApiServiceUrl(openshiftUrl, settings.getProviderUuid());

        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        // The hostname gets OkHttp's standard check; certificate trust comes from the configured trust manager.
        var config = HttpClientConfig.builder(apiServiceUrl)
            .trustManager(OpenshiftSslUtils.buildApiTrustManager(settings, openshiftUrl))
            .addConverterFactory(JacksonConverterFactory.create(objectMapper))
            .hostnameVerifier(OkHostnameVerifier.INSTANCE)
            .followRedirects(false)
            .build();

        OkHttpClient apiClient = HttpClientFactory.create(config, null);

        log.debug("Created openshift api HTTP client with api service url {}", apiServiceUrl);
        return new ApiClientBundle(apiClient, config, apiServiceUrl);
    }

    /** Derives the OpenShift API service root URL (e.g. {@code https://api.host:6443/}) from the provider URL. */
    public static String requireApiServiceUrl(String openshiftUrl, String providerUuid) {
        if (openshiftUrl == null || openshiftUrl.isBlank()) {
            throw new ProviderException(ProviderErrorType.INVALID_CONFIGURATION, ProviderType.OPENSHIFT,
                providerUuid, "OpenShift API URL is required.");
        }

        HttpUrl inputUrl = HttpUrl.parse(openshiftUrl);
        if (inputUrl == null || inputUrl.host().isEmpty()) {
            throw new ProviderException(ProviderErrorType.INVALID_CONFIGURATION, ProviderType.OPENSHIFT,
                providerUuid, "Invalid OpenShift API URL: " + openshiftUrl);
        }

        return inputUrl.toString();
    }

    /**
     * Performs a lightweight GET to the OpenShift API server to verify TLS connectivity.
     * <p>
     * This check is independent of credentials and helps detect certificate and network
     * issues (e.g. {@link SSLHandshakeException} for untrusted self-signed certificates).
     */
    public static void verifyApiServerTlsConnectivity(OkHttpClient apiClient, String apiServiceUrl,
                                                      ProviderSettings settings) {
        String versionUrl = apiServiceUrl + "version";
        log.debug("Verifying TLS connectivity to API server at {}", versionUrl);

        Request request = new Request.Builder()
            .url(versionUrl)
            .get()
            .build();

        try (Response response = apiClient.newCall(request).execute()) {
            log.debug("TLS connectivity check succeeded for API server at {} (HTTP {})",
                versionUrl, response.code());
        } catch (SSLHandshakeException e) {
            log.error("TLS connectivity check failed for API server at {}. Cause: {}",
                versionUrl, e.getMessage());
            throw new ProviderException(ProviderErrorType.INVALID_CONFIGURATION, ProviderType.OPENSHIFT,
                settings.getProviderUuid(),
                "TLS handshake failed for the OpenShift API server at " + versionUrl + ". Cause: "
                    + e.getMessage(), e);
        } catch (IOException e) {
            log.error("Connectivity check failed for API server at {}: {}", versionUrl, e.getMessage());
            throw new ProviderException(ProviderErrorType.OPERATION_FAILED, ProviderType.OPENSHIFT,
                settings.getProviderUuid(),
                "Failed to connect to the OpenShift API server at " + versionUrl + ". Cause: "
                    + e.getMessage(), e);
        }
    }

    /**
     * Safely shuts down an existing OkHttpClient by terminating its dispatcher
     * and evicting all connections from its pool.
     *
     * @param apiClient     the client to shut down, may be null
     * @param openshiftUrl the OpenShift cluster base URL associated with this client
     */
    public static void shutdownApiClient(OkHttpClient apiClient, String openshiftUrl) {
        if (apiClient != null) {
            log.debug("Shutting down existing OkHttp client for url {}", openshiftUrl);
            apiClient.dispatcher().executorService().shutdown();
            apiClient.connectionPool().evictAll();
        }
    }
}

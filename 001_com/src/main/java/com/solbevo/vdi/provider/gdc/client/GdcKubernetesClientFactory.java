package com.solbevo.vdi.provider.gdc.client;

import com.solbevo.vdi.provider.api.enums.ProviderType;
import com.solbevo.vdi.provider.api.exception.ProviderErrorType;
import com.solbevo.vdi.provider.api.exception.ProviderException;
import com.solbevo.vdi.provider.common.http.auth.BearerTokenInterceptor;
import com.solbevo.vdi.provider.gdc.config.GdcConnectionConfig;
import com.solbevo.vdi.provider.gdc.util.GdcSslUtil;

import io.kubernetes.client.openapi.ApiClient;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;

import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/**
 * Factory for creating Kubernetes ApiClient instances configured with Bearer token authentication.
 *
 * <p>Configures OkHttp with timeouts, TLS settings and a Bearer token interceptor for GDC API access.</p>
 */
public final class GdcKubernetesClientFactory {

    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(30);
    private static final Duration READ_TIMEOUT = Duration.ofSeconds(60);
    private static final Duration WRITE_TIMEOUT = Duration.ofSeconds(60);
    private static final Duration CALL_TIMEOUT = Duration.ofSeconds(120);

    private GdcKubernetesClientFactory() {
        // Factory is stateless — no instances
    }

    /**
     * Creates an ApiClient configured for the given GDC cluster.
     * The Kubernetes master URL is set to the management API endpoint.
     *
     * @param connectionConfig the configured GdcConnectionConfig.
     * @return configured Kubernetes ApiClient
     * @throws ProviderException if client creation fails
     */
    public static ApiClient createClient(GdcConnectionConfig connectionConfig) {
        try {
            OkHttpClient httpClient = buildHttpClient(connectionConfig);

            ApiClient apiClient = new ApiClient();
            apiClient.setBasePath(connectionConfig.getManagementApiUrl());
            apiClient.setHttpClient(httpClient);

            return apiClient;
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            throw new ProviderException(
                    ProviderErrorType.CONNECTION_FAILED,
                    ProviderType.GDC,
                    connectionConfig.getProviderUuid(),
                    "Failed to build Kubernetes client for server: " + connectionConfig.getHostname(),
                    e
            );
        }
    }

    private static OkHttpClient buildHttpClient(GdcConnectionConfig connectionConfig)
            throws NoSuchAlgorithmException, KeyManagementException {
        OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder()
                .connectTimeout(CONNECT_TIMEOUT)
                .readTimeout(READ_TIMEOUT)
                .writeTimeout(WRITE_TIMEOUT)
                .callTimeout(CALL_TIMEOUT)
                .addInterceptor(new BearerTokenInterceptor(connectionConfig.getBearerToken()))
                .hostnameVerifier(GdcSslUtil.TRUST_ALL_HOSTNAMES);

        X509TrustManager trustManager = connectionConfig.getMgmtApiTrustManager();
        SSLContext sslContext = GdcSslUtil.createSslContext(trustManager);
        httpBuilder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);

        return httpBuilder.build();
    }
}

package com.solbevo.vdi.provider.hpe.util;

import com.solbevo.vdi.provider.api.config.ProviderSettings;
import com.solbevo.vdi.provider.common.http.HttpClientConfig;
import com.solbevo.vdi.provider.common.http.auth.BearerTokenInterceptor;
import com.solbevo.vdi.provider.hpe.config.HpeConfigHolder;
import com.solbevo.vdi.provider.hpe.exception.HpeException;
import com.solbevo.vdi.provider.hpe.model.HpeResponse;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.converter.jackson.JacksonConverterFactory;

public final class HpeHttpUtil {

    private static final String URL_FORMAT = "https://%s";

    private HpeHttpUtil() {
    }

    public static HttpClientConfig buildHttpClientConfig(ProviderSettings providerSettings,
            HpeConfigHolder configHolder) {
        return HttpClientConfig.builder(URL_FORMAT.formatted(configHolder.getHostname()))
                .addInterceptor(new BearerTokenInterceptor(configHolder.getApiToken()))
                .addConverterFactory(JacksonConverterFactory.create(HpeJsonConfig.OBJECT_MAPPER))
                .trustManager(providerSettings.getTrustManager())
                .enableLogging(false)
                .build();
    }

    /**
     * Executes a Retrofit call and wraps the result in an {@link HpeResponse}.
     *
     * @param call the Retrofit call to execute
     * @param <T> the response body type
     * @return an HPE response wrapping the result
     * @throws HpeException if an I/O error occurs during execution
     */
    public static <T> HpeResponse<T> buildResponse(Call<T> call) throws HpeException {
        try {
            // Retrofit returns non-2xx responses instead of throwing, so only transport failures
            // reach the catch below.
            return HpeResponse.from(call.execute());
        } catch (IOException e) {
            // The I/O message is copied into the text and the original exception is kept as the
            // cause.
            throw new HpeException("Error executing HTTP call: " + e.getMessage(), e);
        }
    }

}

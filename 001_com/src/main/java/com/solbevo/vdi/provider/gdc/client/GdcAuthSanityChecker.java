package com.solbevo.vdi.provider.gdc.client;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.api.enums.ProviderType;
import com.solbevo.vdi.provider.api.exception.ProviderErrorType;
import com.solbevo.vdi.provider.api.exception.ProviderException;
import com.solbevo.vdi.provider.gdc.exception.GdcException;

import io.kubernetes.client.openapi.ApiClient;
import io.kubernetes.client.openapi.ApiException;
import io.kubernetes.client.openapi.apis.VersionApi;

/**
 * Validates that a Kubernetes client can authenticate against the GDC Management API.
 *
 * <p>Validation is performed via {@code VersionApi.getCode()} ({@code GET /version}).</p>
 */
public final class GdcAuthSanityChecker {

    private static final Logger log = Logger.getLogger(GdcAuthSanityChecker.class);

    private GdcAuthSanityChecker() {
        // utility class — no instances
    }

    /**
     * Validates the connection of the given client by calling {@code GET /version}.
     *
     * @param apiClient    the client to validate
     * @param providerUuid the UUID of the provider being validated
     * @throws ProviderException if the call fails or the version endpoint returns no response
     */
    public static void validateAuth(ApiClient apiClient, String providerUuid) {
        VersionApi versionApi = new VersionApi(apiClient);
        try {
            if (versionApi.getCode() == null) {
                throw new ProviderException(
                        ProviderErrorType.OPERATION_FAILED,
                        ProviderType.GDC,
                        providerUuid,
                        "Auth sanity check failed: version endpoint returned no response");
            }
            log.debug("Auth sanity check passed for provider: {}", providerUuid);
        } catch (ApiException e) {
            throw toProviderException(providerUuid, e);
        }
    }

    private static ProviderException toProviderException(String providerUuid, ApiException e) {
        ProviderErrorType errorType = GdcException.toErrorType(e.getCode());
        return new ProviderException(
                errorType,
                ProviderType.GDC,
                providerUuid,
                "Auth sanity check failed against Kubernetes version endpoint: "
                + (e.getResponseBody() != null ? e.getResponseBody() : e.getMessage()),
                e
        );
    }

}

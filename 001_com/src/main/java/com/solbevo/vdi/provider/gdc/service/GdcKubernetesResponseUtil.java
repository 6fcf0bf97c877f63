package com.solbevo.vdi.provider.gdc.service;

import com.solbevo.vdi.provider.gdc.exception.GdcException;

import io.kubernetes.client.common.KubernetesType;
import io.kubernetes.client.openapi.models.V1ObjectMeta;
import io.kubernetes.client.openapi.models.V1Status;
import io.kubernetes.client.util.generic.KubernetesApiResponse;

/** Utility methods for unwrapping {@link KubernetesApiResponse} results, converting failures to {@link GdcException}. */
final class GdcKubernetesResponseUtil {

    private GdcKubernetesResponseUtil() {}

    /**
     * Returns the object from a successful response, or throws {@link GdcException} with the status message and HTTP
     * code.
     */
    static <T extends KubernetesType> T unwrap(KubernetesApiResponse<T> response) throws GdcException {
        if (!response.isSuccess()) {
            var status = response.getStatus();
            // When the server sent no Status body, the message falls back to the bare code, for
            // example "HTTP 503", so it is never read from a null status.
            var message = status != null ? status.getMessage() : "HTTP " + response.getHttpStatusCode();
            throw new GdcException(message, response.getHttpStatusCode());
        }
        return response.getObject();
    }

    /**
     * Returns {@code true} if the response is successful (resource created), {@code false} if it was a 409 conflict
     * (already exists), or throws {@link GdcException} for any other failure.
     */
    static boolean createdOrExisted(KubernetesApiResponse<?> response) throws GdcException {
        if (response.isSuccess()) {
            return true;
        } else if (response.getHttpStatusCode() == 409) {
            return false;
        }
        var status = response.getStatus();
        var message = status != null ? status.getMessage() : "HTTP " + response.getHttpStatusCode();
        throw new GdcException(message, response.getHttpStatusCode());
    }

    /** Returns {@code true} if the given metadata carries the {@code solbevo.com/managed-by=true} label. */
    static boolean isManagedBySolbevo(V1ObjectMeta metadata) {
        // Null metadata or a missing labels map counts as not managed, and the label value must be
        // exactly "true".
        return metadata != null && metadata.getLabels() != null && "true".equals(metadata.getLabels().get("solbevo.com/managed-by"));
    }
}

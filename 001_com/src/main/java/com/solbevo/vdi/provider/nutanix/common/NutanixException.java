/*
 * Static factories that build ProviderException objects tagged with the PRISM provider type and
 * the Nutanix provider name, one helper per error category. Each returns the exception rather than
 * throwing it, so callers must write throw themselves, as NutanixRequestValidator does.
 */
package com.solbevo.vdi.provider.nutanix.common;

import com.solbevo.vdi.provider.api.enums.ProviderType;
import com.solbevo.vdi.provider.api.exception.ProviderErrorType;
import com.solbevo.vdi.provider.api.exception.ProviderException;

import static com.solbevo.vdi.provider.nutanix.common.NutanixConstants.NUTANIX_PROVIDER_NAME;

public class NutanixException {
    /**
     * Every helper below delegates here, so the type and name tagging for all of them is set in
     * this one place.
     */
    public static ProviderException providerException(ProviderErrorType errorCode, String message) {
        return new ProviderException(errorCode, ProviderType.PRISM, NUTANIX_PROVIDER_NAME, message);
    }

    public static ProviderException invalidParameter(String message) {
        return providerException(ProviderErrorType.INVALID_PARAMETER, message);
    }

    public static ProviderException operationFailed(String message) {
        return providerException(ProviderErrorType.OPERATION_FAILED, message);
    }

    public static ProviderException resourceNotFound(String message) {
        return providerException(ProviderErrorType.RESOURCE_NOT_FOUND, message);
    }

    public static ProviderException operationNotSupported(String message) {
        return providerException(ProviderErrorType.OPERATION_NOT_SUPPORTED, message);
    }
}

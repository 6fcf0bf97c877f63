/*
 * Checked exception for HPE call failures, optionally carrying a status code and a parsed error
 * body. The two message-only constructors set the status to -1 and the body to null to mark that
 * neither is known. toProviderException converts one into a ProviderException for the HPE_VME
 * provider type.
 */
package com.solbevo.vdi.provider.hpe.exception;

import com.solbevo.vdi.provider.api.enums.ProviderType;
import com.solbevo.vdi.provider.api.exception.ProviderErrorType;
import com.solbevo.vdi.provider.api.exception.ProviderException;
import com.solbevo.vdi.provider.hpe.model.HpeErrorBody;

import lombok.Getter;

@Getter
public class HpeException extends Exception {

    private final int statusCode;
    /**
     * Marked transient, so Java serialization skips the body and a deserialized instance reads
     * null here.
     */
    private final transient HpeErrorBody errorBody;

    public HpeException(String message) {
        super(message);
        this.statusCode = -1;
        this.errorBody = null;
    }

    public HpeException(String message, Throwable cause) {
        super(message, cause);
        this.statusCode = -1;
        this.errorBody = null;
    }

    public HpeException(String message, int statusCode, HpeErrorBody errorBody) {
        super(message);
        this.statusCode = statusCode;
        this.errorBody = errorBody;
    }

    /**
     * The provider type is fixed to HPE_VME, so callers supply only the error type and provider
     * UUID.
     */
    public static ProviderException toProviderException(
            ProviderErrorType errorType, String providerUuid, HpeException e) {
        return new ProviderException(errorType, ProviderType.HPE_VME, providerUuid, e);
    }

    @Override
    public String toString() {
        // Includes the status and body, so message-only instances show -1 and null.
        return "HpeException{" +
                "statusCode=" + statusCode +
                ", errorBody=" + errorBody +
                ", message=" + getMessage() +
                '}';
    }
}

/*
 * Reports a failed provider operation together with the type of provider it came from. The two
 * constructors without a fault type set CAPACITY_PROVIDER_FAULT, and the third lets callers such
 * as ProviderVersionValidator choose another fault type.
 */
package com.solbevo.daas.cloneprep.providersubsystem;

import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.model.cpe.ProviderType;
import com.solbevo.daas.cloneprep.service.Fault;

/**
 * A provider operation failed. Unless set otherwise its fault type is CAPACITY_PROVIDER_FAULT.
 */
public class ProviderException extends CPException {
    private static final long serialVersionUID = 1L;

    /**
     * Final and set by every constructor, so handlers can always ask which provider type failed;
     * it may still be null if a caller passes null.
     */
    private final ProviderType providerType;

    public ProviderException(ProviderType providerType, String message) {
        super(message, Fault.FaultType.CAPACITY_PROVIDER_FAULT);
        this.providerType = providerType;
    }

    public ProviderException(ProviderType providerType, String message, Throwable cause) {
        super(message, cause, Fault.FaultType.CAPACITY_PROVIDER_FAULT);
        this.providerType = providerType;
    }

    /**
     * Used when the failure is not a provider fault; for example, the version check passes
     * UNSUPPORTED_OPERATION.
     */
    public ProviderException(ProviderType providerType, String message, Fault.FaultType faultType) {
        super(message, faultType);
        this.providerType = providerType;
    }

    public ProviderType getProviderType() {
        return providerType;
    }
}

/*
 * Exception for failed operations of a provider plug-in; every failure is tagged with the generic
 * provider type, so code handling ProviderException can tell which provider subsystem raised it.
 */
package com.solbevo.daas.cloneprep.providersubsystem.generic;

import com.solbevo.daas.cloneprep.model.cpe.ProviderType;
import com.solbevo.daas.cloneprep.providersubsystem.ProviderException;

/**
 * A generic provider (provider plug-in) operation failed.
 */
public class GenericProviderException extends ProviderException {
    private static final long serialVersionUID = 1L;

    public GenericProviderException(String message) {
        super(ProviderType.Generic_Provider, message);
    }

    public GenericProviderException(Throwable cause) {
        // A null cause gives a null message instead of throwing a NullPointerException.
        super(ProviderType.Generic_Provider, cause == null ? null : cause.getMessage(), cause);
    }

    public GenericProviderException(String message, Throwable cause) {
        super(ProviderType.Generic_Provider, message, cause);
    }
}

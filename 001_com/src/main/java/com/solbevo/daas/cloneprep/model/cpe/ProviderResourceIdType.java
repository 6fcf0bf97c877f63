package com.solbevo.daas.cloneprep.model.cpe;

/**
 * How a provider identifies its VMs: by the managed object id it assigns, or by name.
 */
public enum ProviderResourceIdType {
    MOID,
    NAME
}

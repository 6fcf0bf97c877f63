package com.solbevo.daas.cloneprep.service;

/**
 * How the clones of a pool are provisioned.
 */
public enum ProvisioningScheme {
    SMART;

    /** The scheme of the given name (case is ignored); SMART for null or an unknown name. */
    public static ProvisioningScheme getProvisioningScheme(String name) {
        if (name != null) {
            for (ProvisioningScheme scheme : values()) {
                if (scheme.name().equalsIgnoreCase(name.trim())) {
                    return scheme;
                }
            }
        }
        return SMART;
    }
}

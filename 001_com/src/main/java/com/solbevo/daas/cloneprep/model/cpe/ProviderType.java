package com.solbevo.daas.cloneprep.model.cpe;

/**
 * Kind of capacity provider a connection talks to.
 */
public enum ProviderType {
    Nutanix_Prism,
    Generic_Provider
}

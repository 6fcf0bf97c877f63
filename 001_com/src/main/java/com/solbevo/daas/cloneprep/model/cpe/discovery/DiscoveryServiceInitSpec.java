package com.solbevo.daas.cloneprep.model.cpe.discovery;

import com.solbevo.daas.cloneprep.model.cpe.ProviderConfig;

/**
 * Initialization of the provider discovery service: the provider to query.
 */
public class DiscoveryServiceInitSpec {
    public ProviderConfig.ProviderConnectionSpec providerConnSpec;
}

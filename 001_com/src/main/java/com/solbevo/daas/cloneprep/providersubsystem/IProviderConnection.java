package com.solbevo.daas.cloneprep.providersubsystem;

import com.solbevo.daas.cloneprep.model.cpe.ProviderConfig;

/**
 * A connection to one provider: its VM operations (IProviderSubsystem) and inventory queries
 * (IProviderDiscovery). The int argument of the VM operations is the index of the VM in the spec.
 */
public interface IProviderConnection extends IProviderSubsystem, IProviderDiscovery {

    ProviderConfig.ProviderConnectionSpec getProviderConnectionSpec();

    IProviderSubsystem getProviderSubsystem();

    /** Null for providers without a discovery helper. */
    IProviderDiscovery getProviderDiscovery();
}

package com.solbevo.daas.cloneprep.providersubsystem.nutanix;

import com.solbevo.daas.cloneprep.model.cpe.ProviderConfig;
import com.solbevo.daas.cloneprep.providersubsystem.generic.GenericProviderSubsystem;

/**
 * Provider subsystem of Nutanix Prism: the generic subsystem driving the Prism provider plug-in.
 */
public class NutanixSubsystem extends GenericProviderSubsystem {

    public NutanixSubsystem(ProviderConfig.ProviderConnectionSpec connSpec) {
        super(NutanixConnectionSpecs.forPrismPlugin(connSpec));
    }
}

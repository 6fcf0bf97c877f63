package com.solbevo.daas.cloneprep.providersubsystem.nutanix;

import com.solbevo.daas.cloneprep.model.cpe.ProviderConfig;

/**
 * Nutanix Prism is served by the Prism provider plug-in. A connection spec without a plug-in name
 * is given that of the Prism plug-in, on a copy, so the caller's spec (a connection cache key) is
 * left as it is.
 */
final class NutanixConnectionSpecs {

    /** Name of the Prism plug-in (provider API ProviderType). */
    static final String PRISM_CLIENT_NAME = "PRISM";

    private NutanixConnectionSpecs() {
    }

    static ProviderConfig.ProviderConnectionSpec forPrismPlugin(ProviderConfig.ProviderConnectionSpec connSpec) {
        if (connSpec.providerClientName != null) {
            return connSpec;
        }
        ProviderConfig.ProviderConnectionSpec copy = new ProviderConfig.ProviderConnectionSpec();
        copy.providerConnId = connSpec.providerConnId;
        copy.providerType = connSpec.providerType;
        copy.providerClientName = PRISM_CLIENT_NAME;
        copy.password = connSpec.password;
        copy.sslCertThumbprint = connSpec.sslCertThumbprint;
        copy.sslCertThumbprintAlgo = connSpec.sslCertThumbprintAlgo;
        copy.computePolicies = connSpec.computePolicies;
        copy.featureSet = connSpec.featureSet;
        copy.parentsDisabled = connSpec.parentsDisabled;
        copy.instantCloneDebugEnabled = connSpec.instantCloneDebugEnabled;
        copy.x509TrustManager = connSpec.x509TrustManager;
        return copy;
    }
}

package com.solbevo.daas.cloneprep.model.cpe;

import java.util.List;
import java.util.Map;

/**
 * Initialization of the Common Provisioning Engine.
 */
public class CpeInitSpec {
    /** Identity of the client (cluster) using the engine. */
    public String clientUUID;
    /** Providers to connect to at initialization; more can be added by later calls. */
    public List<ProviderConfig.ProviderConnectionSpec> providerConnSpecList;
    /** Engine settings by name. */
    public Map<String, String> initMap;

    @Override
    public String toString() {
        return "CpeInitSpec{clientUUID=" + clientUUID + ", providerConnSpecList=" + providerConnSpecList + "}";
    }
}

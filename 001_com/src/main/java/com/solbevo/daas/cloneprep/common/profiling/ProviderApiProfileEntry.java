package com.solbevo.daas.cloneprep.common.profiling;

/**
 * Profile of one call to a provider API, made on behalf of an action.
 */
public class ProviderApiProfileEntry extends ProfileEntry {
    private final String serviceUrl;

    public ProviderApiProfileEntry(String serviceUrl, ProfileEntry actionProfile) {
        super("ProviderApi", actionProfile);
        this.serviceUrl = serviceUrl;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    @Override
    public synchronized String getProfile() {
        return super.getProfile() + ", url=" + serviceUrl;
    }
}

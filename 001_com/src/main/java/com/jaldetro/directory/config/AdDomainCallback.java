package com.jaldetro.directory.config;

import com.jaldetro.directory.model.AdDomain;

import java.util.List;

/**
 * Supplies the configured domains. Implement this to take domain configuration from an external
 * configuration service.
 */
public interface AdDomainCallback {

    /**
     * NetBIOS names of all configured domains.
     */
    List<String> getDomainNames() throws Exception;

    /**
     * Returns the domain with this NetBIOS name, or null if none is configured.
     */
    AdDomain getDomain(String netbiosName) throws Exception;
}

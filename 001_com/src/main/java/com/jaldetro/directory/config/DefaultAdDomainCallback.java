package com.jaldetro.directory.config;

import com.jaldetro.directory.model.AdDomain;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves the domains held in its map, keyed by NetBIOS name; empty until the map is filled.
 */
public class DefaultAdDomainCallback implements AdDomainCallback {

    private final Map<String, AdDomain> domains = new ConcurrentHashMap<>();

    public Map<String, AdDomain> getDomains() {
        return domains;
    }

    @Override
    public List<String> getDomainNames() {
        return new ArrayList<>(domains.keySet());
    }

    @Override
    public AdDomain getDomain(String netbiosName) {
        return netbiosName == null ? null : domains.get(netbiosName);
    }
}

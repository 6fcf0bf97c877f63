package com.jaldetro.directory.dns;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The DNS lookup services by name ("dnsjava", "jndi"); each registers itself when its class
 * loads.
 */
public class DnsLookupFactory {

    private static final DnsLookupFactory instance = new DnsLookupFactory();

    private final Map<String, AdDnsLookup> services = new ConcurrentHashMap<>();

    public static DnsLookupFactory getInstance() {
        return instance;
    }

    public static void registerService(AdDnsLookup service) {
        instance.services.put(service.getName(), service);
    }

    /**
     * Null for a name no service registered.
     */
    public AdDnsLookup getService(String name) {
        return name == null ? null : services.get(name);
    }
}

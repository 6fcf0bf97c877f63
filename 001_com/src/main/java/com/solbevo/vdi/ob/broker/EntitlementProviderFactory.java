package com.solbevo.vdi.ob.broker;

/**
 * Gives the entitlement provider of this broker.
 */
public final class EntitlementProviderFactory {

    private static final EntitlementProvider provider = new EntitlementProvider();

    private EntitlementProviderFactory() {
    }

    public static EntitlementProvider getProvider() {
        return provider;
    }
}

package com.solbevo.vdi.ob.broker;

/**
 * Gives the profile and context service of this broker.
 */
public final class ProfileAndContextServiceFactory {

    private static final ProfileAndContextService service = new ProfileAndContextService();

    private ProfileAndContextServiceFactory() {
    }

    public static ProfileAndContextService getService() {
        return service;
    }
}

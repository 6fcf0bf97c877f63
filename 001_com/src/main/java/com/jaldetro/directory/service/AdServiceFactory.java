package com.jaldetro.directory.service;

import com.jaldetro.directory.api.AdService;

/**
 * Hands out the one directory service of the process.
 */
public class AdServiceFactory {

    private static final AdServiceFactory instance = new AdServiceFactory();

    private volatile AdService adService;

    public static AdServiceFactory getInstance() {
        return instance;
    }

    /**
     * Creates the service on first use. It starts stopped; the program configures its callbacks
     * and then calls start.
     */
    public AdService getAdService() {
        AdService service = adService;
        if (service == null) {
            synchronized (this) {
                if (adService == null) {
                    adService = new ActiveDirectoryService();
                }
                service = adService;
            }
        }
        return service;
    }
}

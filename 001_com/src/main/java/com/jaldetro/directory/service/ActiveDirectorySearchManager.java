/*
 * Holds a shared search manager, created once when the class loads.
 */
package com.jaldetro.directory.service;

import com.jaldetro.directory.api.AdSearchManager;

/**
 * The directory search manager of the service.
 */
public class ActiveDirectorySearchManager implements AdSearchManager {

    private static final ActiveDirectorySearchManager INSTANCE = new ActiveDirectorySearchManager();

    /**
     * Package-private, so only classes in this package can reach the shared instance.
     */
    static ActiveDirectorySearchManager getInstance() {
        return INSTANCE;
    }
}

/*
 * Keeps a process-wide cache of provider connections keyed by ProviderConnectionConfig, building
 * each connection on first request and returning the cached one afterwards. The map is static and
 * every access is synchronized on the static lock, so the getInstance object and the static
 * unregister and shutdown methods share one view. Creating a connection starts the callback
 * timeout handler, and shutdown closes every connection, empties the cache and stops that handler.
 */
package com.solbevo.daas.cloneprep.providersubsystem;

import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.util.ClassLoadingUtil;
import com.solbevo.daas.cloneprep.model.cpe.ProviderConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * 1. Creates Singleton Factory class
 * 2. Creates Provider Connection from provider configuration
 * 3. Returns Provider Connection for a given provider configuration
 */
public class ProviderConnectionFactory {
    /**
     * Volatile so the unsynchronized null check in getInstance sees a fully published instance.
     */
    private static volatile ProviderConnectionFactory singleton;
    final static private CPLogger log = new CPLogger(ProviderConnectionFactory.class);

    protected static final Map<ProviderConnectionConfig, IProviderConnection> providerConnMap = new HashMap<>();

    private static final Object lock = new Object();

    public static ProviderConnectionFactory getInstance() throws CPException {
        if (singleton != null)
            return singleton;
        
        // The second null test under the lock keeps two threads that both saw null from creating
        // two instances.
        synchronized (lock) {
            if (singleton == null) {
                try {
                    singleton = (ProviderConnectionFactory) ClassLoadingUtil.createInstance(ProviderConnectionFactory.class);
                } catch (Exception e) {
                    log.fatal("Failed to create singleton instance for ProviderConnectionFactory", e);
                    throw new CPException(e);
                }
            }
        }

        return singleton;
    }


    public IProviderConnection createProviderConnection(ProviderConfig.ProviderConnectionSpec connSpec)
            throws CPException {
        var connConfig = new ProviderConnectionConfig(connSpec);

        synchronized (lock) {
            // Construction runs under the lock, so concurrent requests for an equal config get one
            // instance; if the constructor throws, nothing is cached and the exception reaches the
            // caller.
            if (!providerConnMap.containsKey(connConfig)) {
                // Create a new provider connection
                IProviderConnection iProviderConnection = new ProviderConnection(connSpec);
                providerConnMap.put(connConfig, iProviderConnection);
                log.debug("Created new provider connection for {}", connSpec.providerConnId.urlEndPoint);
                // Start the callback timeout handler
                CallbackTimeoutHandler.getInstance().start();
            } else {
                log.debug("Returning existing provider connection for {}", connSpec.providerConnId.urlEndPoint);
            }
            return providerConnMap.get(connConfig);
        }
    }

    /**
     * Lookup only: returns null when no connection exists for an equal config.
     */
    public IProviderConnection getProviderConnection(ProviderConfig.ProviderConnectionSpec connSpec)
            throws CPException {
        var connConfig = new ProviderConnectionConfig(connSpec);

        synchronized (lock) {
            return providerConnMap.get(connConfig);
        }
    }

    public static void unregisterProvider(ProviderConfig.ProviderConnectionSpec providerConnSpec) {
        var provConnConfig = new ProviderConnectionConfig(providerConnSpec);
        synchronized (lock) {
            // Shuts the connection down before removing its entry; for an unknown spec it only
            // logs a warning, and the remove does nothing.
            unregisterProviderNoLock(providerConnSpec);
            providerConnMap.remove(provConnConfig);
        }
    }

    /**
     * Both callers hold the lock. This method shuts down but does not remove, which lets shutdown
     * iterate keySet without changing the map mid-loop.
     */
    private static void unregisterProviderNoLock(ProviderConfig.ProviderConnectionSpec providerConnSpec) {
        var provConnConfig = new ProviderConnectionConfig(providerConnSpec);

        if (providerConnMap.containsKey(provConnConfig)) {
            providerConnMap.get(provConnConfig).shutdown();
        } else
            log.warn("ProviderConnection {} not found in cache. Unable to shutdown.",
                    providerConnSpec.providerConnId);
    }

    public static void shutdown() {
        synchronized (lock) {
            for (var key : providerConnMap.keySet()) {
                // A failure on one connection is logged and skipped, so the others still shut down
                // and the map is still cleared.
                try {
                    unregisterProviderNoLock(key.getProviderConnectionSpec());
                } catch (Exception ex) {
                    log.warn("Unable to shutdown ProviderConnection {}. Error: {} ",
                            key.getProviderConnectionSpec().providerConnId, ex.getMessage());
                }
            }
            providerConnMap.clear();
            // Stop the callback timeout handler.
            CallbackTimeoutHandler.getInstance().stop();
        }
    }

}

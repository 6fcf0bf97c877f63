package com.solbevo.vdi.generic.cpcache;

import com.solbevo.daas.cloneprep.service.ClonePrepFault;
import com.solbevo.vdi.adamwrapper.adam.AdamCapacityProviderManager;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.objects.CapacityProvider;
import com.solbevo.vdi.generic.CpeHelper;
import com.solbevo.vdi.generic.CpeResourceHelper;
import com.solbevo.vdi.generic.model.ImageDetails;
import com.solbevo.vdi.generic.model.NetworkDetails;
import com.solbevo.vdi.generic.model.ResourceContainerDetails;
import com.solbevo.vdi.ldapcontextpool.CommonConfigCache;
import com.solbevo.vdi.logger.Logger;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Runs one background refresh loop per capacity server. The static maps are read and changed only
 * inside static synchronized methods, so they share the class lock. The two flags are volatile
 * because a stopping caller writes and polls them from another thread.
 */
public class CapacityProviderCache implements Runnable {
    private static final Logger LOGGER = Logger.getLogger(CapacityProviderCache.class);
    private static final String PRISM = "PRISM";
    private static final long DEFAULT_REFRESH_INTERVAL_MILLIS = 60000L;
    /**
     * Keyed by capacity server common name. Holds the thread last started for that name, even
     * after it has died, until a stop removes the entry.
     */
    private static final Map<String, Thread> cacheThreadsByServer = new HashMap<String, Thread>();
    private static final Map<String, CapacityProviderCache> instancesByServer = new HashMap<String, CapacityProviderCache>();

    private final String capacityServerCn;
    private final CapacityProviderTrackerHelper trackerHelper;
    private final ReadWriteLock cacheLock = new ReentrantReadWriteLock();
    private final AdamCapacityProviderManager capacityProviderManager;
    private volatile boolean stopRequested = false;
    private volatile boolean inProgressCycle = false;

    private CapacityProviderCache(String capacityServerCn) {
        this.capacityServerCn = capacityServerCn;
        this.capacityProviderManager = AdamCapacityProviderManager.getInstance();
        this.trackerHelper = CapacityProviderTrackerHelper.getInstance();
    }

    /**
     * Starts at most one live thread per name. A dead thread's entry is replaced, and a new
     * instance overwrites the previous one, so getInstance then returns the new cache.
     */
    public static synchronized void startCacheThreadForCapacityServer(String capacityServerCn) {
        if (capacityServerCn == null) {
            LOGGER.warn("Cannot start cache thread: capacityServerCn is null");
            return;
        }

        LOGGER.info("Starting cache thread for capacity server: {}", new Object[]{capacityServerCn});

        // Check if the thread for this capacity server is already running
        Thread existingThread = cacheThreadsByServer.get(capacityServerCn);
        if (existingThread != null && existingThread.isAlive()) {
            LOGGER.debug("Cache thread already running for server: {}", new Object[]{capacityServerCn});
            return;
        }

        // Create and store the instance to be able to signal it to stop
        CapacityProviderCache instance = new CapacityProviderCache(capacityServerCn);
        // The instance is stored before the thread starts, so a stop that comes right after can
        // find it and set its flag.
        instancesByServer.put(capacityServerCn, instance);
        // Reset flags for a fresh start
        instance.stopRequested = false;
        instance.inProgressCycle = false;

        // Create and start the scheduled refresh thread
        Thread cacheThread = new Thread(instance, String.format("CapacityProviderCache-%s", capacityServerCn));
        cacheThread.setDaemon(true); // Make it a daemon thread so it doesn't prevent JVM shutdown
        cacheThread.start();

        // Store the thread
        cacheThreadsByServer.put(capacityServerCn, cacheThread);

        LOGGER.info("Started capacity provider cache thread for server: {}", new Object[]{capacityServerCn});
    }

    /**
     * Get the cache instance for a specific capacity server
     * @param capacityServerCn the capacity server common name to get the cache instance for
     * @return the cache instance for the specified capacity server, or null if not found
     */
    public static synchronized CapacityProviderCache getInstance(String capacityServerCn) {
        return instancesByServer.get(capacityServerCn);
    }

    /**
     * Stop the cache thread for a specific capacity server
     * @param capacityServerCn the capacity server common name to stop the cache thread for
     */
    public static synchronized void stopCacheThreadForCapacityServer(String capacityServerCn) {
        if (capacityServerCn == null) {
            LOGGER.warn("Cannot stop cache thread: capacityServerCn is null");
            return;
        }

        LOGGER.info("Stopping cache thread for capacity server: {}", new Object[]{capacityServerCn});

        // Get the instance and signal it to stop
        CapacityProviderCache instance = instancesByServer.get(capacityServerCn);
        if (instance != null) {
            instance.stopRequested = true;
            LOGGER.info("Stop requested for cache thread of server: {}", new Object[]{capacityServerCn});

            // Wait for the in-progress cycle to complete (with timeout)
            long waitStart = System.currentTimeMillis();
            long maxWaitMillis = 60000L; // Maximum 60 seconds wait
            // This polls once per second, so a refresh that ends early is noticed within about 1
            // s.
            while (instance.inProgressCycle && (System.currentTimeMillis() - waitStart < maxWaitMillis)) {
                try {
                    Thread.sleep(1000L); // Check every second
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            if (instance.inProgressCycle) {
                LOGGER.warn("Cache refresh cycle for server {} did not complete within timeout, forcing stop", 
                           new Object[]{capacityServerCn});
            }
        }

        // Both map entries are removed only inside this branch, that is, only when a thread is
        // recorded for the name.
        Thread cacheThread = cacheThreadsByServer.get(capacityServerCn);
        if (cacheThread != null) {
            try {
                // First try graceful interruption
                if (cacheThread.isAlive()) {
                    LOGGER.debug("Interrupting cache thread for server: {}", new Object[]{capacityServerCn});
                    cacheThread.interrupt();
                }

                // Wait for the thread to finish (with timeout)
                cacheThread.join(5000); // 5 seconds timeout

                if (cacheThread.isAlive()) {
                    LOGGER.warn("Cache thread for server {} did not stop within 5 seconds after interrupt", new Object[]{capacityServerCn});
                } else {
                    LOGGER.info("Capacity provider cache thread for server {} stopped gracefully", new Object[]{capacityServerCn});
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                LOGGER.warn("Interrupted while waiting for cache thread {} to stop", new Object[]{capacityServerCn});
            }
            // Remove from the map regardless of whether it stopped gracefully or not
            // to allow garbage collection and enable restart if needed
            cacheThreadsByServer.remove(capacityServerCn);
            // Also remove the instance to allow garbage collection and fresh restart
            instancesByServer.remove(capacityServerCn);
        }
    }

    /**
     * Stop all running cache threads
     */
    public static synchronized void stopAllCacheThreads() {
        LOGGER.info("Stopping all capacity provider cache threads");

        // Create a copy of the keys to avoid concurrent modification issues
        List<String> capacityServerCns = List.copyOf(cacheThreadsByServer.keySet());

        for (String cn : capacityServerCns) {
            try {
                stopCacheThreadForCapacityServer(cn);
            } catch (Exception e) {
                LOGGER.error("Error stopping cache thread for server {}: {}", new Object[]{cn, e.getMessage()});
            }
        }

        // Clear the maps to free memory
        cacheThreadsByServer.clear();
        instancesByServer.clear();
        LOGGER.info("All capacity provider cache threads stopped");
    }

    /**
     * Scheduled refresh thread loop for this capacity server. Continuously runs refreshProviderCache()
     * at configured intervals and listens for stop signals.
     */
    @Override
    public void run() {
        LOGGER.info("Starting capacity provider cache thread loop for server: {}", new Object[]{capacityServerCn});
        try {
            // Run an initial refresh right away so the cache is filled on start
            if (!stopRequested) {
                inProgressCycle = true;
                LOGGER.debug("Running initial capacity provider cache refresh for: {}", new Object[]{capacityServerCn});
                try {
                    refreshProviderCache();
                } catch (Exception e) {
                    LOGGER.error("Error during initial cache refresh for {}", new Object[]{capacityServerCn, e});
                }
                inProgressCycle = false;
            }
            
            while (!stopRequested) {
                try {
                    // wait for the configured interval before running the next cycle
                    long sleepRemaining = getRefreshIntervalMillis();
                    // The wait is cut into slices of at most 2 s so a stop request is seen within
                    // about 2 s. For example, 5000 ms sleeps as 2000, 2000 and then 1000 ms. An
                    // interval of zero or less skips the wait, so refreshes run back to back.
                    while (sleepRemaining > 0L && !stopRequested) {
                        long sleepDuration = Math.min(sleepRemaining, 2000L); // Check every 2 seconds
                        try {
                            Thread.sleep(sleepDuration);
                            sleepRemaining -= sleepDuration;
                        } catch (InterruptedException e) {
                            LOGGER.info("Cache refresh thread interrupted for {} - exiting gracefully", new Object[]{capacityServerCn});
                            Thread.currentThread().interrupt();
                            // An interrupt ends the thread at once. The finally block still clears
                            // inProgressCycle.
                            return;
                        }
                    }

                    // Check again before running cache refresh
                    if (stopRequested) {
                        break;
                    }

                    inProgressCycle = true;
                    LOGGER.debug("Running capacity provider cache refresh cycle for: {}", new Object[]{capacityServerCn});
                    try {
                        refreshProviderCache();
                    } catch (Exception e) {
                        LOGGER.error("Error during cache refresh cycle for {}", new Object[]{capacityServerCn, e});
                    }
                    inProgressCycle = false;
                } catch (Exception e) {
                    LOGGER.error("Unexpected error in cache refresh loop for {}: {}", new Object[]{capacityServerCn, e});
                }
            }
            LOGGER.info("Cache thread exiting gracefully for {} after completing refresh cycle", new Object[]{capacityServerCn});
        } catch (Exception e) {
            LOGGER.debug("Unexpected error in cache refresh thread for {}: ", new Object[]{capacityServerCn, e});
        } finally {
            // This makes sure a stopping caller never waits on a thread that has already left the
            // loop.
            inProgressCycle = false;
        }
    }
    
    /**
     * Refreshes the capacity provider cache for the specific capacity server.
     */
    public void refreshProviderCache() {
        try {
            CapacityProvider provider = capacityProviderManager.getById(VDIContext.getDefaultContext(), capacityServerCn);
            if (provider == null || !provider.getProviderType().equalsIgnoreCase(PRISM)) {
                LOGGER.debug("Capacity server {} not found or not PRISM type", new Object[]{capacityServerCn});
                return;
            }

            LOGGER.debug("Found specific capacity provider to refresh: {}", new Object[]{provider.getDisplayName()});

            // Set the HTTP client timeout values for this thread
            CpeHelper.setXpeHttpClientTimeOuts();

            // Check if stop requested before processing
            if (isStopRequested()) {
                LOGGER.info("Stop requested, skipping remaining providers for: {}", new Object[]{capacityServerCn});
                return;
            }
            
            try {
                refreshProviderData(provider.getObjectGUID());
            } catch (Exception e) {
                LOGGER.warn("Failed to refresh data for provider: {}", new Object[]{provider.getDisplayName(), e});
            }
        } catch (ADAMServerException e) {
            LOGGER.error("Failed to retrieve capacity providers for scheduled refresh of: {}", new Object[]{capacityServerCn, e});
        }
    }

    /**
     * Refresh data (images, networks, resource containers) for a specific provider.
     * 
     * @param providerId The provider ID to refresh data for
     */
    private void refreshProviderData(String providerId) {
        // A blank or whitespace-only id is rejected before any fetch.
        if (providerId == null || providerId.trim().isEmpty()) {
            LOGGER.error("Cannot refresh provider cache: providerId is null or empty");
            return;
        }

        LOGGER.debug("Refreshing data for provider: {}", new Object[]{providerId});

        try {
            // Fetch data from CPE without holding the lock to minimize lock hold time
            List<ImageDetails> images = fetchImages(providerId);
            List<NetworkDetails> networks = fetchNetworks(providerId);
            List<ResourceContainerDetails> resourceContainers = fetchResourceContainers(providerId);

            // Now hold the lock only while updating the cache
            cacheLock.writeLock().lock();
            try {
                // Update cache with provider-specific data; a list whose fetch failed (null) keeps
                // its previously cached data
                if (images != null) {
                    trackerHelper.updateProviderImages(providerId, images);
                }
                if (networks != null) {
                    trackerHelper.updateProviderNetworks(providerId, networks);
                }
                if (resourceContainers != null) {
                    trackerHelper.updateProviderResourceContainers(providerId, resourceContainers);
                }

                LOGGER.debug("Cached {} images, {} networks, and {} resource containers for provider: {}",
                            new Object[]{images == null ? "no new" : images.size(), networks == null ? "no new" : networks.size(),
                            resourceContainers == null ? "no new" : resourceContainers.size(), providerId});
            } finally {
                cacheLock.writeLock().unlock();
            }
        } catch (Exception e) {
            LOGGER.error("Failed to refresh data for provider: {}", new Object[]{providerId, e});
        }
    }



    public boolean isStopRequested() {
        return stopRequested;
    }

    public boolean isInProgressCycle() {
        return inProgressCycle;
    }

    /**
     * Fetch images from CPE for a specific provider.
     */
    private List<ImageDetails> fetchImages(String providerId) {
        try {
            return CpeResourceHelper.fetchImagesFromProvider(providerId);
        } catch (ADAMServerException | ClonePrepFault e) {
            LOGGER.error("Failed to fetch images for provider: {}", new Object[]{providerId, e});
            return null;
        }
    }

    /**
     * Fetch networks from CPE for a specific provider.
     */
    private List<NetworkDetails> fetchNetworks(String providerId) {
        try {
            return CpeResourceHelper.fetchNetworksFromProvider(providerId);
        } catch (ADAMServerException | ClonePrepFault e) {
            LOGGER.error("Failed to fetch networks for provider: {}", new Object[]{providerId, e});
            return null;
        }
    }

    /**
     * Fetch resource containers from CPE for a specific provider.
     */
    private List<ResourceContainerDetails> fetchResourceContainers(String providerId) {
        try {
            return CpeResourceHelper.fetchResourceContainersFromProvider(providerId);
        } catch (ADAMServerException | ClonePrepFault e) {
            LOGGER.error("Failed to fetch resource containers for provider: {}", new Object[]{providerId, e});
            return null;
        }
    }

    /**
     * Any failure reading the setting falls back to 60000 ms, which is one minute.
     */
    private long getRefreshIntervalMillis() {
        try {
            return CommonConfigCache.getInstance().getProviderCacheRefreshIntervalMillis();
        } catch (Exception e) {
            LOGGER.warn("Failed to read provider cache refresh interval from CommonConfigCache, using default 1 minute", e);
            return DEFAULT_REFRESH_INTERVAL_MILLIS;
        }
    }
}

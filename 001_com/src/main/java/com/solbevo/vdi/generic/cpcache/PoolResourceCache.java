package com.solbevo.vdi.generic.cpcache;

import com.solbevo.vdi.adamwrapper.adam.AdamCapacityProviderManager;
import com.solbevo.vdi.adamwrapper.exceptions.ADAMServerException;
import com.solbevo.vdi.adamwrapper.ldap.VDIContext;
import com.solbevo.vdi.adamwrapper.objects.CapacityProvider;
import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.desktoptracker.DesktopTracker;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.generic.PoolConfigUtil;
import com.solbevo.vdi.generic.cdf.util.CapabilityHelper;
import com.solbevo.vdi.generic.cdf.util.DiscoveryServiceHelper;
import com.solbevo.vdi.generic.model.BaseDetails;
import com.solbevo.vdi.generic.model.CapabilityDetails;
import com.solbevo.vdi.generic.model.ComputeContainerDetails;
import com.solbevo.vdi.generic.model.ImageDetails;
import com.solbevo.vdi.generic.model.ImageSnapshotDetails;
import com.solbevo.vdi.generic.model.NetworkDetails;
import com.solbevo.vdi.generic.model.StorageDetails;
import com.solbevo.vdi.generic.model.WorkloadContainerDetails;
import com.solbevo.vdi.ldapcontextpool.CommonConfigCache;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.api.enums.Feature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

/**
 * Cache for provider resources referenced by pools.
 *
 * Manages periodic refresh of resource data stored via {@link PoolResourceTrackerHelper}. Each refresh cycle
 * compares the provider's inventory against what the pools actually reference and stores
 * only the resources required to satisfy those pools.
 *
 * There is one instance per capacity server, created through
 * {@link #startCacheThreadForCapacityServer(String)}. Daemon threads refresh the pool resources
 * on the interval read from {@link CommonConfigCache}.
 */
public class PoolResourceCache implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(PoolResourceCache.class);
    /**
     * 10 * 60 * 1000 = 600000 ms. It is used only when reading the configured interval throws.
     */
    private static final long DEFAULT_REFRESH_INTERVAL_MILLIS = 10 * 60 * 1000; // 10 min

    /**
     * Placed between query parts, e.g. "p=x|p=y".
     */
    private static final String QUERY_PARAM_OR_SEPARATOR = "|";
    private static final String FILTER_BY_LABEL = "filterByLabel";
    private static final String FILTER_BY_LABEL_QUERY_PARAM =
            FILTER_BY_LABEL + "=" + "true";

    /**
     * Both maps are only touched inside static synchronized methods, so the class lock guards
     * them.
     */
    private static final Map<String, Thread> cacheThreadsByServer = new HashMap<>();
    private static final Map<String, PoolResourceCache> instancesByServer = new HashMap<>();

    private final String capacityServerCn;
    private final PoolResourceTrackerHelper trackerHelper;
    private final AdamCapacityProviderManager capacityProviderManager;

    /**
     * Only the write lock is taken, in persistChanges, so persists of this instance run one at a
     * time.
     */
    private final ReentrantReadWriteLock cacheLock = new ReentrantReadWriteLock();

    /**
     * Volatile: written by the stopping thread and read by the refresh loop.
     */
    private volatile boolean stopRequested = false;
    /**
     * Volatile: written by the refresh thread and polled by stopCacheThreadForCapacityServer.
     */
    private volatile boolean inProgressCycle = false;

    private PoolResourceCache(String capacityServerCn) {
        this.capacityServerCn = capacityServerCn;
        this.trackerHelper = PoolResourceTrackerHelper.getInstance();
        this.capacityProviderManager = AdamCapacityProviderManager.getInstance();
    }

    /**
     * Starts a PoolResourceCache thread for a specific capacity server, if not already running.
     *
     * @param capacityServerCn the Capacity Server CN for which to start the PoolResourceCache thread.
     */
    public static synchronized void startCacheThreadForCapacityServer(String capacityServerCn) {
        if (capacityServerCn == null) {
            LOGGER.warn("Cannot start PoolResourceCache thread: capacityServerCn is null");
            return;
        }

        LOGGER.info("Starting PoolResourceCache thread for capacity server: {}", capacityServerCn);
        Thread existingThread = cacheThreadsByServer.get(capacityServerCn);
        // A registered thread that has died is replaced by a new instance and a new thread.
        if (existingThread != null && existingThread.isAlive()) {
            LOGGER.debug("PoolResourceCache thread already running for server: {}", capacityServerCn);
            return;
        }

        PoolResourceCache instance = new PoolResourceCache(capacityServerCn);
        instancesByServer.put(capacityServerCn, instance);

        instance.stopRequested = false;
        instance.inProgressCycle = false;
        Thread cacheThread = new Thread(instance,
                String.format("PoolResourceCache-%s", capacityServerCn));
        // Daemon, so these threads never keep the JVM alive on shutdown.
        cacheThread.setDaemon(true);
        cacheThread.start();
        cacheThreadsByServer.put(capacityServerCn, cacheThread);

        LOGGER.info("Started PoolResourceCache thread for server: {}", capacityServerCn);
    }

    /**
     * Retrieves the instance of PoolResourceCache for a specific capacity server.
     *
     * @param capacityServerCn the Capacity Server CN for which to retrieve the instance.
     * @return the PoolResourceCache instance for the specified capacity server, or null if not found.
     */
    public static synchronized PoolResourceCache getInstance(String capacityServerCn) {
        return instancesByServer.get(capacityServerCn);
    }

    /**
     * Stops the PoolResourceCache thread for a specific capacity server.
     *
     * Signals stop, waits for any in-progress refresh cycle to complete (with a 60s timeout),
     * then interrupts the thread and joins with a 5s timeout.
     *
     * @param capacityServerCn the Capacity Server CN for which to stop the PoolResourceCache thread.
     */
    public static synchronized void stopCacheThreadForCapacityServer(String capacityServerCn) {
        if (capacityServerCn == null) {
            LOGGER.warn("Cannot stop PoolResourceCache thread: capacityServerCn is null");
            return;
        }

        LOGGER.info("Stopping PoolResourceCache thread for capacity server: {}", capacityServerCn);
        PoolResourceCache instance = instancesByServer.get(capacityServerCn);
        if (instance != null) {
            // Set first so the loop starts no new cycle while this caller waits below.
            instance.stopRequested = true;

            // Wait for any in-progress refresh cycle to complete before interrupting.
            long waitStart = System.currentTimeMillis();
            long maxWaitMillis = 60 * 1000; // 60 seconds timeout for in-progress cycle
            // Polls once a second for at most 60 s. The class lock is held throughout, so start,
            // getInstance and stop calls for every server block until this method returns, up to
            // about 65 s with the join below.
            while (instance.inProgressCycle && System.currentTimeMillis() - waitStart < maxWaitMillis) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // The restored interrupt flag makes the join below throw at once. Both map
                    // entries are still removed after that catch.
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            if (instance.inProgressCycle) {
                LOGGER.warn("PoolResourceCache refresh cycle for server {} did not complete " +
                        "within timeout, forcing stop", capacityServerCn);
            }
        }

        Thread cacheThread = cacheThreadsByServer.get(capacityServerCn);
        if (cacheThread != null) {
            try {
                if (cacheThread.isAlive()) {
                    // Wakes the loop from its 2 s sleep; the loop also re-checks stopRequested
                    // after every chunk.
                    cacheThread.interrupt();
                }

                cacheThread.join(5000);
                if (cacheThread.isAlive()) {
                    LOGGER.warn("PoolResourceCache thread for server {} did not stop within 5 seconds after interrupt", capacityServerCn);
                } else {
                    LOGGER.info("PoolResourceCache thread for server {} stopped gracefully", capacityServerCn);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                LOGGER.warn("Interrupted while waiting for PoolResourceCache thread {} to stop", capacityServerCn);
            }
            // The entries are removed even if the thread is still alive after the 5 s join.
            // Removal happens only when a thread entry exists.
            cacheThreadsByServer.remove(capacityServerCn);
            instancesByServer.remove(capacityServerCn);
        }
    }

    /**
     * Stops all PoolResourceCache threads across all capacity servers.
     */
    public static synchronized void stopAllCacheThreads() {
        LOGGER.info("Stopping all PoolResourceCache threads");
        // A copy is needed because each stop removes its key from the map being iterated.
        List<String> capacityServerCns = List.copyOf(cacheThreadsByServer.keySet());

        for (String cn : capacityServerCns) {
            try {
                stopCacheThreadForCapacityServer(cn);
            } catch (Exception e) {
                LOGGER.error("Error stopping PoolResourceCache thread for server {}: {}",
                        cn, e.getMessage());
            }
        }

        // Also clears any instance entries that had no thread entry.
        cacheThreadsByServer.clear();
        instancesByServer.clear();
        LOGGER.info("All PoolResourceCache threads stopped");
    }

    /**
     * Cache refresh loop for this capacity server.
     */
    @Override
    public void run() {
        LOGGER.info("Starting PoolResourceCache thread loop for server: {}", capacityServerCn);
        try {
            // Initial refresh
            if (!stopRequested) {
                // stopCacheThreadForCapacityServer polls this flag and waits up to 60 s for it to
                // clear before interrupting.
                inProgressCycle = true;
                try {
                    refreshCache();
                } catch (Exception e) {
                    LOGGER.error("Error during initial PoolResourceCache refresh for {}",
                            capacityServerCn, e);
                }
                inProgressCycle = false;
            }

            while (!stopRequested) {
                try {
                    // Read again for every cycle, so a changed interval applies from the next
                    // wait.
                    long sleepRemaining = getRefreshIntervalMillis();
                    // Sleep in small chunks so stop signal is honored quickly
                    while (sleepRemaining > 0 && !stopRequested) {
                        // Example: a 600000 ms interval is slept as 300 chunks of 2000 ms, so a
                        // stop request is noticed within about 2 s.
                        long sleepDuration = Math.min(sleepRemaining, 2000L);
                        try {
                            Thread.sleep(sleepDuration);
                            sleepRemaining -= sleepDuration;
                        } catch (InterruptedException e) {
                            LOGGER.info("PoolResourceCache thread interrupted for {} - exiting gracefully",
                                    capacityServerCn);
                            // An interrupt that arrives while sleeping ends the thread at once,
                            // with the flag restored.
                            Thread.currentThread().interrupt();
                            return;
                        }
                    }

                    if (!stopRequested) {
                        inProgressCycle = true;
                        try {
                            refreshCache();
                        } catch (Exception e) {
                            LOGGER.error("Error during PoolResourceCache refresh cycle for {}",
                                    capacityServerCn, e);
                        }
                        inProgressCycle = false;
                    }
                } catch (Exception e) {
                    // Any other error is logged, and the loop carries on with the next interval.
                    LOGGER.error("Unexpected error in PoolResourceCache refresh loop for {}: {}", capacityServerCn, e);
                }
            }
            LOGGER.info("PoolResourceCache thread exiting gracefully for {}", capacityServerCn);
        } catch (Exception e) {
            LOGGER.debug("Unexpected error in PoolResourceCache thread for {}: ", capacityServerCn, e);
        } finally {
            // Cleared on every exit path, so a stopping caller does not wait the full 60 s for a
            // thread that has ended.
            inProgressCycle = false;
        }
    }

    /**
     * Whether a stop has been requested for this cache thread.
     */
    public boolean isStopRequested() {
        return stopRequested;
    }

    /**
     * Whether a refresh cycle is currently in progress.
     */
    public boolean isInProgressCycle() {
        return inProgressCycle;
    }

    /**
     * Gets the refresh interval in milliseconds.
     * Reads from {@link CommonConfigCache} and falls back to a default value if unavailable.
     */
    private long getRefreshIntervalMillis() {
        try {
            return CommonConfigCache.getInstance().getProviderCacheRefreshIntervalMillis();
        } catch (Exception e) {
            LOGGER.warn("Failed to read provider cache refresh interval from CommonConfigCache, using default", e);
            return DEFAULT_REFRESH_INTERVAL_MILLIS;
        }
    }

    /**
     * Accumulates the set of pool-referenced IDs for each resource type across
     * all CPE-provisioned pools.  Populated in {@link #collectUsedResourcesForServer()} and
     * consumed by the detect methods.
     *
     * use of {@link Set} (rather than a per-resource {@code Map}) keeps this
     * class type-agnostic - each resource type is stored uniformly.
     */
    private static final class PoolUsedResources {
        /**
         * The sets remove duplicate IDs that several pools share.
         */
        final Set<String> imageIds              = new HashSet<>();
        final Set<String> snapshotIds           = new HashSet<>();
        final Set<String> networkIds            = new HashSet<>();
        final Set<String> computeContainerIds   = new HashSet<>();
        final Set<String> workloadContainerIds  = new HashSet<>();
        final Set<String> storageIds            = new HashSet<>();

        @Override
        public String toString() {
            return String.format(
                    "PoolUsedResources{images=%d, imageSnapshots=%d, networks=%d, compute=%d, " +
                            "workload=%d, storage=%d}",
                    imageIds.size(), snapshotIds.size(), networkIds.size(),
                    computeContainerIds.size(), workloadContainerIds.size(), storageIds.size()
            );
        }
    }

    /**
     * Bundle holding the freshly-fetched image, image snapshot, network, compute,
     * workload and storage lists for one provider.
     */
    private static final class ProviderResources {

        final List<ImageDetails>            images;
        final List<ImageSnapshotDetails>    imageSnapshotDetails;
        final List<NetworkDetails>          networks;
        final List<ComputeContainerDetails> computeContainers;
        final List<WorkloadContainerDetails> workloadContainers;
        final List<StorageDetails>          storages;

        ProviderResources(
                List<ImageDetails>            images,
                List<NetworkDetails>          networks,
                List<ComputeContainerDetails> computeContainers,
                List<WorkloadContainerDetails> workloadContainers,
                List<StorageDetails>          storages,
                List<ImageSnapshotDetails>    imageSnapshotDetails) {
            // Nulls become empty lists so detectChanges can iterate without null checks.
            this.images        = images != null ? images : Collections.emptyList();
            this.networks      = networks != null ? networks : Collections.emptyList();
            this.computeContainers = computeContainers != null ? computeContainers : Collections.emptyList();
            this.workloadContainers = workloadContainers != null ? workloadContainers : Collections.emptyList();
            this.storages      = storages != null ? storages : Collections.emptyList();
            this.imageSnapshotDetails = imageSnapshotDetails != null ? imageSnapshotDetails : Collections.emptyList();
        }
    }

    /**
     * Holds a resource list and whether it changed after an incremental diff.
     *
     * @param <T> concrete type of the resource objects
     */
    private static final class DetectResult<T> {

        final List<T>  items;
        final boolean  changed;

        DetectResult(List<T> items, boolean changed) {
            this.items   = items;
            this.changed = changed;
        }
    }

    /**
     * Generic incremental update entry point shared by all resource types.
     *
     * From the resources the provider exposes, only those referenced by at least one pool
     * (by ID or name) are considered. These are compared with the cached resources; new
     * entries are added and changed entries replace the cached ones. Cached entries are kept.
     *
     * @param resourceType    human-readable name used in log messages (e.g. {@code "images"})
     * @param providerId      GUID of the provider being refreshed
     * @param providerAll     resources the provider currently exposes (never null)
     * @param usedIds         IDs of resources referenced by at least one
     *                        CPE-provisioned pool on this provider
     * @param cached          resources currently cached for this provider
     * @param <T>             any object extending {@link BaseDetails}
     * @return a {@link DetectResult} wrapping the merged resource list
     *         and a flag indicating whether anything changed
     */
    private <T extends BaseDetails> DetectResult<T> detectChanges(
            String resourceType,
            String providerId,
            List<T> providerAll,
            Set<String> usedIds,
            Map<String, T> cached) {

        // Normalises the referenced values and drops nulls; a null set becomes empty.
        usedIds = extractCleanIdSet(usedIds);

        if (usedIds.isEmpty()) {
            LOGGER.debug("Provider {} [{}]: no pool references this resource type",
                    providerId, resourceType);
            // With no references, the cached list is returned as is and marked unchanged, so
            // nothing is persisted for this type.
            return new DetectResult<>(new ArrayList<>(cached.values()), false);
        }

        // Starts from the cached entries, so nothing cached is ever dropped here. A resource that
        // vanishes from the provider or is no longer referenced stays cached. An update reuses its
        // key, so LinkedHashMap keeps its original position, and new IDs are appended at the end.
        Map<String, T> merged = new LinkedHashMap<>(cached);
        int added   = 0;
        int updated = 0;

        for (T latest : providerAll) {
            String id = latest.getId();
            String name = latest.getName();

            // A resource counts when a pool references it by ID or by name, but it is always
            // stored under its ID. Example: cached {a}; the provider returns a (changed), b
            // (referenced by name) and c (unreferenced). Then a is updated, b is added and c is
            // skipped, giving 1 added and 1 updated. Entries without an ID are never stored.
            if (id == null || (!usedIds.contains(id) && !usedIds.contains(name))) {
                continue;
            }

            // Compared with the cached map, not with merged. If the provider lists the same ID
            // twice, each occurrence is compared with the cached entry, not with the earlier
            // occurrence in this list.
            T existing = cached.get(id);

            if (existing == null) {
                merged.put(id, latest);
                added++;
                LOGGER.debug("Provider {} [{}]: ADD id={} name={}",
                        providerId, resourceType, id, latest.getName());
            } else if (!latest.equals(existing)) {
                merged.put(id, latest);
                updated++;
                LOGGER.debug("Provider {} [{}]: UPDATE id={} name={}",
                        providerId, resourceType, id, latest.getName());
            }
        }

        boolean changed = added > 0 || updated > 0;

        if (changed) {
            LOGGER.info("Provider {} [{}]: {} added, {} updated (total cached: {})",
                    providerId, resourceType, added, updated, merged.size());
        } else {
            LOGGER.debug("Provider {} [{}]: no changes ({} entries)",
                    providerId, resourceType, merged.size());
        }

        // Items hold the full merged list, not only the delta, so a persist replaces the
        // provider's whole list for this type.
        return new DetectResult<>(new ArrayList<>(merged.values()), changed);
    }

    /**
     * Refreshes only the provider that is assigned to this PoolResourceCache's capacity server.
     * Other PoolResourceCache instances handle their respective providers.
     * Skips the provider if no pool references it to avoid creating empty cache entries.
     */
    private void refreshCache() {
        LOGGER.info("Starting scheduled PoolResourceCache refresh for {}", capacityServerCn);

        try {
            String providerGuid = resolveProviderGuidForServer();
            if (providerGuid == null || providerGuid.isBlank()) {
                LOGGER.debug("Capacity server {} not found or provider GUID could not be resolved",
                        capacityServerCn);
                return;
            }

            PoolUsedResources used = collectUsedResourcesForServer();
            // Skipping here means no cache entries are created for a provider that no pool uses.
            if (used == null) {
                LOGGER.debug("No pools reference capacity server {} (provider {})",
                        capacityServerCn, providerGuid);
                return;
            }

            // Checked after the pool scan and before any provider call is made.
            if (isStopRequested()) {
                LOGGER.info("Stop requested - aborting refresh for {}", capacityServerCn);
                return;
            }

            refreshProvider(providerGuid, used);

            LOGGER.info("Scheduled refresh complete for provider {} (server {})",
                    providerGuid, capacityServerCn);

        } catch (Exception e) {
            LOGGER.error("Unhandled error during PoolResourceCache refresh for {}", capacityServerCn, e);
        }
    }

    /**
     * Resolves the provider GUID for this capacity server.
     */
    private String resolveProviderGuidForServer() {
        try {
            com.solbevo.vdi.adamwrapper.objects.CapacityProvider provider =
                    capacityProviderManager.getById(VDIContext.getDefaultContext(), capacityServerCn);
            // The provider is looked up by this server's CN. The result is null when it is not
            // found or the lookup fails, which makes refreshCache skip the cycle.
            return provider != null ? provider.getObjectGUID() : null;
        } catch (ADAMServerException e) {
            LOGGER.warn("Error resolving provider for capacity server: {}", capacityServerCn, e);
            return null;
        }
    }

    private void refreshProvider(String providerId, PoolUsedResources used) {
        LOGGER.debug("Refreshing provider: {} ({})", providerId, used);
        ProviderResources fetched = fetchProviderResources(providerId, used);

        Map<String, ImageDetails> cachedImages
                = trackerHelper.getProviderImagesAsMap(providerId);
        Map<String, ImageSnapshotDetails> cachedImageSnaphots
                = trackerHelper.getProviderImageSnapshotsAsMap(providerId);
        Map<String, NetworkDetails> cachedNetworks
                = trackerHelper.getProviderNetworksAsMap(providerId);
        Map<String, ComputeContainerDetails> cachedCompute
                = trackerHelper.getProviderComputeContainersAsMap(providerId);
        Map<String, WorkloadContainerDetails> cachedWorkload
                = trackerHelper.getProviderWorkloadContainersAsMap(providerId);
        Map<String, StorageDetails> cachedStorages
                = trackerHelper.getProviderStoragesAsMap(providerId);

        // Each type is diffed independently against its own cached map, and each is persisted only
        // if it changed.
        DetectResult<ImageDetails> imageResult
                = detectChanges("images", providerId,
                fetched.images, used.imageIds, cachedImages);
        DetectResult<ImageSnapshotDetails> imageSnapShotResult
                = detectChanges("imageSnapshots", providerId,
                fetched.imageSnapshotDetails, used.snapshotIds, cachedImageSnaphots);
        DetectResult<NetworkDetails> networkResult
                = detectChanges("networks", providerId,
                fetched.networks, used.networkIds, cachedNetworks);
        DetectResult<ComputeContainerDetails> computeResult
                = detectChanges("computeContainers", providerId,
                fetched.computeContainers, used.computeContainerIds, cachedCompute);
        DetectResult<WorkloadContainerDetails> workloadResult
                = detectChanges("workloadContainers", providerId,
                fetched.workloadContainers, used.workloadContainerIds, cachedWorkload);
        DetectResult<StorageDetails> storageResult
                = detectChanges("storages", providerId,
                fetched.storages, used.storageIds, cachedStorages);

        persistChanges(providerId, imageResult, networkResult,
                computeResult, workloadResult, storageResult, imageSnapShotResult);
    }

    /**
     * Persists changed resource lists through the tracker helper under a write-lock.
     */
    private void persistChanges(
            String providerId,
            DetectResult<ImageDetails>         images,
            DetectResult<NetworkDetails>       networks,
            DetectResult<ComputeContainerDetails>  compute,
            DetectResult<WorkloadContainerDetails> workload,
            DetectResult<StorageDetails>       storages,
            DetectResult<ImageSnapshotDetails> imageSnapshots) {

        // Skips locking and writing entirely when no type changed.
        if (!images.changed
                && !networks.changed
                && !compute.changed
                && !workload.changed
                && !storages.changed
                && !imageSnapshots.changed) {
            LOGGER.debug("No changes detected for provider {}; skipping persist", providerId);
            return;
        }

        // One write lock spans all type updates of a cycle; unchanged types are not rewritten.
        cacheLock.writeLock().lock();
        try {
            if (images.changed) {
                trackerHelper.updateProviderImages(providerId, images.items);
                LOGGER.debug("Persisted {} images for provider {}",
                        images.items.size(), providerId);
            }
            if (imageSnapshots.changed) {
                trackerHelper.updateProviderImageSnapshots(providerId, imageSnapshots.items);
                LOGGER.debug("Persisted {} image snapshots for provider {}",
                        imageSnapshots.items.size(), providerId);
            }
            if (networks.changed) {
                trackerHelper.updateProviderNetworks(providerId, networks.items);
                LOGGER.debug("Persisted {} networks for provider {}",
                        networks.items.size(), providerId);
            }
            if (compute.changed) {
                trackerHelper.updateProviderComputeContainers(providerId, compute.items);
                LOGGER.debug("Persisted {} compute containers for provider {}",
                        compute.items.size(), providerId);
            }
            if (workload.changed) {
                trackerHelper.updateProviderWorkloadContainers(providerId, workload.items);
                LOGGER.debug("Persisted {} workload containers for provider {}",
                        workload.items.size(), providerId);
            }
            if (storages.changed) {
                trackerHelper.updateProviderStorages(providerId, storages.items);
                LOGGER.debug("Persisted {} storages for provider {}",
                        storages.items.size(), providerId);
            }
        } finally {
            cacheLock.writeLock().unlock();
        }
    }

    /**
     * Scans CPE-provisioned pools whose {@code capacityProviderDN} resolves
     * to {@code capacityServerCn} and collects all referenced resource IDs into a
     * single {@link PoolUsedResources} accumulator.
     */
    private PoolUsedResources collectUsedResourcesForServer() {
        DesktopTracker tracker = DesktopTracker.getInstance();
        // A missing tracker also returns null, so refreshCache treats it like "no pools" and skips
        // the cycle.
        if (tracker == null) {
            LOGGER.warn("DesktopTracker is not available – skipping refresh");
            return null;
        }

        Set<PoolInformation> pools = tracker.getAllPools();
        LOGGER.debug("Scanning {} pools for resource references (server {})",
                pools.size(), capacityServerCn);

        PoolUsedResources accumulated = new PoolUsedResources();

        boolean matched = false;
        for (PoolInformation pool : pools) {
            if (!pool.isCpeProvisioned()) {
                LOGGER.debug("Skipping pool '{}' since it is not CPE-provisioned",
                        pool.getName());
                continue;
            }

            String providerDN = pool.getCapacityProviderDN();
            if (providerDN == null || providerDN.isBlank()) {
                continue;
            }

            // Pools are matched by the CN part of their provider DN, compared with this server's
            // CN ignoring case.
            String poolProviderCn = com.solbevo.vdi.adamwrapper.utilities.Utility.getCnFromDn(providerDN);
            if (poolProviderCn == null || !poolProviderCn.equalsIgnoreCase(capacityServerCn)) {
                continue;
            }

            try {
                // Set before extraction, so a matching pool that fails to scan still marks the
                // server as referenced. The refresh then runs with whatever the other pools
                // supplied.
                matched = true;
                PoolUsedResources poolResources = extractUsedResources(pool);
                mergeResources(accumulated, poolResources, pool.getName());
            } catch (Exception e) {
                LOGGER.warn("Error scanning pool: {}", pool.getName(), e);
            }
        }

        // Null means no CPE-provisioned pool points at this server. An empty accumulator means
        // pools matched but referenced nothing usable; each detectChanges call then keeps its
        // cache unchanged.
        return matched ? accumulated : null;
    }

    /**
     * Collects one pool's references. Every value passes through extractValueFromKeyValuePair or a
     * spec parser, and blanks are dropped. Current and pending values are both collected, so
     * resources of the live and the pending configuration are cached.
     */
    private PoolUsedResources extractUsedResources(PoolInformation pool) {
        PoolUsedResources used = new PoolUsedResources();

        // Image IDs – both the current and the pending parent VM are collected.
        addIfNotBlank(used.imageIds,
                Utility.extractValueFromKeyValuePair(pool.getCurrentParentVMMoid()));
        addIfNotBlank(used.imageIds,
                Utility.extractValueFromKeyValuePair(pool.getPendingParentVMMoid()));

        // Snapshot IDs – current snapshot MOID, snapshot and pending snapshot MOID.
        addIfNotBlank(used.snapshotIds,
                Utility.extractValueFromKeyValuePair(pool.getSviVmSnapshotMOID()));
        addIfNotBlank(used.snapshotIds,
                Utility.extractValueFromKeyValuePair(pool.getSviVmSnapshot()));
        addIfNotBlank(used.snapshotIds,
                Utility.extractValueFromKeyValuePair(pool.getPendingParentVMSnapshotMoid()));

        // Compute container (resource pool) – the current assignment on the pool
        // object and the pending resource pool from the pool configuration.
        addIfNotBlank(used.computeContainerIds,
                Utility.extractValueFromKeyValuePair(pool.getVmResourcePool()));
        addIfNotBlank(used.computeContainerIds,
                Utility.extractValueFromKeyValuePair(com.solbevo.vdi.generic.PoolConfigUtil.getPendingResourcePool(pool)));

        // Workload containers – live getter + pending PoolConfig spec
        List<String> workloadSpecs = pool.getWorkloadContainerSpecs();
        // Pending workload specs are appended only when the live list exists. If the live getter
        // returns null, pending entries are not collected either.
        if (workloadSpecs != null) {
            // mutable copy so the pending specs can be appended
            workloadSpecs = new ArrayList<>(workloadSpecs);
            workloadSpecs.addAll(com.solbevo.vdi.generic.PoolConfigUtil.getPendingWorkloadContainer(pool));
            extractIdsFromSpecs(workloadSpecs, "workload_container_id", used.workloadContainerIds);
        } else {
            LOGGER.debug("workload container not configured for pool {}", pool.getName());
        }

        // Networks  – live getter + pending PoolConfig spec
        List<String> networksSpecs = pool.getNetLabelSpecs();
        // As with workload containers, pending networks are collected only when the live list is
        // non-null.
        if (networksSpecs != null) {
            // mutable copy so the pending specs can be appended
            networksSpecs = new ArrayList<>(networksSpecs);
            networksSpecs.addAll(com.solbevo.vdi.generic.PoolConfigUtil.getPendingNetwork(pool));
            for (String spec : networksSpecs) {
                Map<String, String> parsed = com.solbevo.vdi.adamwrapper.utilities.Utility.parseNetworkAttribute(spec);
                String networkId= parsed.get("network_id");
                // Falls back to the network name when the spec has no network_id; detectChanges
                // matches either.
                addIfNotBlank(used.networkIds, networkId!=null ? networkId : parsed.get("name"));
            }
        } else {
            LOGGER.error("Required network specifications not found for pool {}", pool.getName());
        }

        // Storage  live getter + pending PoolConfig spec
        List<String> storageSpecs = pool.getStorageSpecs();
        // Pending storage specs are likewise collected only when the live list is non-null.
        if (storageSpecs != null) {
            // mutable copy so the pending specs can be appended
            storageSpecs = new ArrayList<>(storageSpecs);
            storageSpecs.addAll(com.solbevo.vdi.generic.PoolConfigUtil.getPendingStorage(pool));
            extractIdsFromSpecs(storageSpecs, "storage_id", used.storageIds);
        } else {
            LOGGER.debug("Storage not configured for pool {}", pool.getName());
        }

        return used;
    }

    /**
     * Parses a formatted spec string like
     * {@code "key1=value1;key2=value2;key3=value3"} and returns the value
     * associated with the specified {@code key}.
     *
     * @param spec the spec; may be {@code null} or empty
     * @param key  the key whose value section should be extracted
     * @return the extracted value, or {@code null} if the key is not present,
     *         the value is empty, the spec is blank, or {@code key} is {@code null}
     */
    static String extractValueFromSpec(String spec, String key) {
        if (spec == null || spec.isBlank() || key == null) {
            return null;
        }

        // Pairs are split on ';', and each pair only on its first '=', so a value may itself
        // contain '='. Keys are trimmed and compared case-sensitively, and the first matching key
        // wins. Example: " storage_id = ds1 ;name=a=b" gives "ds1" for key "storage_id" and "a=b"
        // for key "name". A pair without '=' is ignored.
        String[] pairs = spec.split(String.valueOf(';'));
        for (String pair : pairs) {
            String[] kv = pair.split(String.valueOf('='), 2);
            if (kv.length == 2 && key.equals(kv[0].trim())) {
                String value = kv[1].trim();
                // A value that is empty after trimming counts as absent, which lets
                // extractIdsFromSpecs fall back to the name.
                return value.isEmpty() ? null : value;
            }
        }
        return null;
    }

    private void mergeResources(PoolUsedResources target, PoolUsedResources source,
                                String poolName) {
        mergeSet(target.imageIds, source.imageIds, "images", poolName);
        mergeSet(target.snapshotIds, source.snapshotIds, "imageSnapshots", poolName);
        mergeSet(target.networkIds, source.networkIds, "networks", poolName);
        mergeSet(target.computeContainerIds, source.computeContainerIds, "computeContainers", poolName);
        mergeSet(target.workloadContainerIds, source.workloadContainerIds, "workloadContainers", poolName);
        mergeSet(target.storageIds, source.storageIds, "storages", poolName);
    }

    private void mergeSet(Set<String> target, Set<String> source,
                          String type, String poolName) {
        // An empty source is skipped so no log line is written for it; otherwise the IDs are
        // unioned into the target.
        if (!source.isEmpty()) {
            target.addAll(source);
            LOGGER.debug("Added {} {} ID(s) from pool '{}'", source.size(), type, poolName);
        }
    }

    private ProviderResources fetchProviderResources(String providerId, PoolUsedResources used) {
        // Check capabilities of this provider once
        CapacityProvider capacityProvider = resolveCapacityProvider(providerId);

        if (capacityProvider == null) {
            LOGGER.warn("Cannot resolve CapacityProvider for GUID {}; returning empty resources", providerId);
            // Empty lists make every detectChanges call keep its cache unchanged.
            return new ProviderResources(List.of(), List.of(), List.of(), List.of(), List.of(), List.of());
        }
        CapabilityDetails capabilityDetails = CapabilityHelper.getCapabilities(capacityProvider);
        List<Feature> capabilities = getCapabilities(capabilityDetails);
        LOGGER.debug("Provider {} capabilities: {}", providerId, capabilities);

        // A feature the provider does not report gets an empty list, which leaves the cached
        // entries of that type untouched.
        List<ComputeContainerDetails> computeContainers = capabilities.contains(Feature.COMPUTE_CONTAINER)
                ? fetchResources(capacityProvider, used, DiscoveryServiceHelper::listComputeContainers, Feature.COMPUTE_CONTAINER, capabilityDetails)
                : Collections.emptyList();

        List<WorkloadContainerDetails> workloadContainers = capabilities.contains(Feature.WORKLOAD_CONTAINER)
                ? fetchResources(capacityProvider, used, DiscoveryServiceHelper::listWorkloadContainers, Feature.WORKLOAD_CONTAINER, capabilityDetails)
                : Collections.emptyList();

        List<ImageDetails> images = capabilities.contains(Feature.GOLDEN_IMAGE)
                ? fetchResources(capacityProvider, used, DiscoveryServiceHelper::listImages, Feature.GOLDEN_IMAGE, capabilityDetails)
                : Collections.emptyList();

        List<ImageSnapshotDetails> imageSnapshotDetails = capabilities.contains(Feature.GOLDEN_IMAGE_SNAPSHOT)
                ? fetchResources(capacityProvider, used, DiscoveryServiceHelper::listImageSnapshots, Feature.GOLDEN_IMAGE_SNAPSHOT, capabilityDetails)
                : Collections.emptyList();

        List<NetworkDetails> networks = capabilities.contains(Feature.NETWORK)
                ? fetchResources(capacityProvider, used, DiscoveryServiceHelper::listNetworks, Feature.NETWORK, capabilityDetails)
                : Collections.emptyList();

        List<StorageDetails> storages = capabilities.contains(Feature.STORAGE)
                ? fetchResources(capacityProvider, used, DiscoveryServiceHelper::listStorageContainers, Feature.STORAGE, capabilityDetails)
                : Collections.emptyList();


        return new ProviderResources(images, networks, computeContainers, workloadContainers, storages, imageSnapshotDetails);
    }

    /**
     * Fetches resources based on the specified fetcher and feature.
     */
    private <T extends BaseDetails> List<T> fetchResources(
            CapacityProvider capacityProvider,
            PoolUsedResources usedResources,
            ProviderResourceFetcher<T> fetcher,
            Feature feature,
            CapabilityDetails capabilityDetails
    ) {

        String providerId = capacityProvider.getObjectGUID();
        List<String> supportedQueryParams = getSupportedQueryParams(feature, capabilityDetails);

        // Stays null when the provider reports no query parameters for this feature. The fetcher
        // then receives null, and the returned list is narrowed afterwards by detectChanges.
        String queryParamString = null;
        if (hasQueryParams(supportedQueryParams)) {
            queryParamString = buildQueryParamString(supportedQueryParams, usedResources);

            // The provider supports query parameters for this feature, but no pool references a
            // usable ID for them. The provider call is skipped rather than made without a filter,
            // and the cached entries of this type stay as they are.
            if (isBlank(queryParamString)) {
                LOGGER.debug(
                        "No matching resource IDs for {} on provider {}; returning empty list",
                        feature, providerId
                );
                return Collections.emptyList();
            }
        }

        final String finalQueryParam = queryParamString;

        LOGGER.debug("Fetching {} for provider {} with queryParams: {}",
                feature, providerId, finalQueryParam);

        return fetchSafe(
                () -> fetcher.fetch(capacityProvider, finalQueryParam),
                feature,
                providerId
        );
    }

    private List<Feature> getCapabilities(CapabilityDetails capabilityDetails) {
        // Only the feature keys of the capability map are used here.
        return capabilityDetails.getCapabilities().keySet().stream().toList();
    }

    private List<String> getSupportedQueryParams(Feature feature, CapabilityDetails capabilityDetails) {
        return CapabilityHelper.getCapabilityQueryParams(feature, capabilityDetails);
    }


    /**
     * Adds one "param=id" part per referenced ID for every supported parameter and joins the parts
     * with "|". Example: parameter p with IDs {x, y} gives "p=x|p=y", in set order, so part order
     * may vary. A supported filterByLabel parameter also adds "filterByLabel=true" ahead of its
     * own ID parts.
     */
    private static String buildQueryParamString(List<String> supportedQueryParams, PoolUsedResources usedResources) {
        List<String> parts = new ArrayList<>();
        for (String queryParam : supportedQueryParams) {
            if (FILTER_BY_LABEL.equalsIgnoreCase(queryParam)) {
                parts.add(FILTER_BY_LABEL_QUERY_PARAM);
            }
            addQueryParamParts(queryParam, usedResources, parts);
        }
        // Returns null rather than an empty string, so fetchResources treats it as blank and skips
        // the fetch.
        return parts.isEmpty()
                ? null
                : String.join(QUERY_PARAM_OR_SEPARATOR, parts);
    }

    private static void addQueryParamParts(String queryParam, PoolUsedResources usedResources, List<String> parts) {
        // adds one "queryParam=id" part per referenced ID of the matching feature
        Feature feature = CapabilityHelper.getFeatureFromQueryParam(queryParam);
        // The referenced IDs are normalised again before the parts are built.
        Set<String> ids = getResourceIdsForFeature(feature, usedResources);
        ids = extractCleanIdSet(ids);
        if (ids.isEmpty()) {
            return;
        }
        for (String id : ids) {
            if (id != null && !id.isBlank()) {
                parts.add(queryParam + "=" + id);
            }
        }
    }

    private static Set<String> getResourceIdsForFeature(Feature feature, PoolUsedResources usedResources) {
        // A null feature yields no IDs and therefore no parts.
        if (feature == null) {
            return Collections.emptySet();
        }

        return switch (feature) {
            case GOLDEN_IMAGE          -> usedResources.imageIds;
            case GOLDEN_IMAGE_SNAPSHOT -> usedResources.snapshotIds;
            case NETWORK               -> usedResources.networkIds;
            case COMPUTE_CONTAINER     -> usedResources.computeContainerIds;
            case WORKLOAD_CONTAINER    -> usedResources.workloadContainerIds;
            case STORAGE               -> usedResources.storageIds;
            default -> {
                LOGGER.warn("Unknown feature prefix in query param: {}", (Object) feature.name());
                yield Collections.emptySet();
            }
        };
    }

    private static boolean hasQueryParams(List<String> queryParams) {
        return queryParams != null && !queryParams.isEmpty();
    }

    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }

    /**
     * Safely executes a fetch operation with standardized error handling.
     */
    private <T> List<T> fetchSafe(ResourceFetcher<T> fetcher, Feature feature, String providerId) {
        try {
            List<T> result = fetcher.fetch();
            return result != null ? result : Collections.emptyList();
        } catch (Exception e) {
            // A failed or null fetch yields an empty list. Since detectChanges never removes
            // entries, the cached resources of this type are kept unchanged until a later cycle
            // fetches successfully.
            LOGGER.error("Failed to fetch {} for provider: {}", feature, providerId, e);
            return Collections.emptyList();
        }
    }

    /**
     * Resolves the {@link CapacityProvider} object for the given GUID.
     */
    private CapacityProvider resolveCapacityProvider(String providerGuid) {
        try {
            return capacityProviderManager.getByObjectGuid(VDIContext.getDefaultContext(), providerGuid);
        } catch (ADAMServerException e) {
            LOGGER.warn("Error resolving CapacityProvider for GUID: {}", providerGuid, e);
            return null;
        }
    }


    /**
     * Safely adds {@code value} to {@code target} only if it is non-null and
     * not blank.  Eliminates repeated conditional add patterns throughout
     * {@link #extractUsedResources}.
     */
    private static void addIfNotBlank(Set<String> target, String value) {
        if (value != null && !value.isBlank()) {
            target.add(value);
        }
    }

    /**
     * Extracts resource IDs from spec strings and adds them to
     * {@code target}. Each spec string is parsed via
     * {@link #extractValueFromSpec} to retrieve the value associated with
     * {@code key}. If the value is absent, it falls back to the
     * {@code name} token so name-based references are still collected.
     *
     * @param specs   list of spec strings
     * @param key     the key to look up in each spec (e.g. {@code "storage_id"})
     * @param target  set to which non-blank IDs are added
     */
    private static void extractIdsFromSpecs(
            List<String> specs, String key, Set<String> target) {
        if (specs == null || specs.isEmpty()) {
            return;
        }
        for (String spec : specs) {
            String value = extractValueFromSpec(spec, key);
            // Fall back to name if the key is absent
            value = value != null ? value
                    : extractValueFromSpec(spec, "name");
            addIfNotBlank(target, value);
        }
    }

    /**
     * Functional interface for safe resource fetching.
     */
    @FunctionalInterface
    private interface ResourceFetcher<T> {
        List<T> fetch() throws Exception;
    }

    /**
     * Internal functional interface used by
     * {@link #fetchResources(CapacityProvider, PoolUsedResources,
     *         ProviderResourceFetcher, Feature, CapabilityDetails)}
     * to list one resource type of a provider with an optional query parameter string.
     */
    @FunctionalInterface
    private interface ProviderResourceFetcher<T> {
        List<T> fetch(CapacityProvider capacityProvider, String queryParam) throws Exception;
    }

    /**
     * Maps every value through extractValueFromKeyValuePair and drops null results; null input
     * gives an empty set. Values that normalise to the same string collapse into one entry. A new
     * set is always returned, so the input set is not changed.
     */
    public static Set<String> extractCleanIdSet(Set<String> ids) {
        return Optional.ofNullable(ids)
                .orElse(Collections.emptySet())
                .stream()
                .map(com.solbevo.vdi.adamwrapper.utilities.Utility::extractValueFromKeyValuePair)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

}

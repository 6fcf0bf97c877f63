/*
 * Caches per-provider lists of pool-resource details (images, image snapshots, networks, compute
 * containers, workload containers, storages) in six tracker instances, one per resource kind,
 * where each tracker object's ID is the provider ID. An update method serializes its list to
 * pipe-delimited strings and calls writeList, which gets or creates the provider's object, sets
 * the list with a timestamp and the provider ID, and pushes the change with bounded retries. Read
 * methods go through readList and deserialize the strings back; the ById lookups scan that list,
 * and the AsMap variants index it by ID. clearProviderCache removes the provider's object from all
 * six trackers under the write lock, while list writes share the read lock; reads take no lock at
 * all.
 */
package com.solbevo.vdi.generic.cpcache;

import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.commonutils.TimeUtil;
import com.solbevo.vdi.generic.model.BaseDetails;
import com.solbevo.vdi.generic.model.ComputeContainerDetails;
import com.solbevo.vdi.generic.model.ImageDetails;
import com.solbevo.vdi.generic.model.ImageSnapshotDetails;
import com.solbevo.vdi.generic.model.NetworkDetails;
import com.solbevo.vdi.generic.model.StorageDetails;
import com.solbevo.vdi.generic.model.WorkloadContainerDetails;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.tracker.AddException;
import com.solbevo.vdi.tracker.RemoveException;
import com.solbevo.vdi.tracker.TrackerInstance;
import com.solbevo.vdi.tracker.TrackerManager;
import com.solbevo.vdi.tracker.TrackerObject;
import com.solbevo.vdi.tracker.UpdateException;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Cache for pool-resource details backed by the tracker library.
 *
 * <p>Tracker object IDs are the provider IDs: {@code providerId}
 */
public final class PoolResourceTrackerHelper {

    private static final Logger LOGGER = Logger.getLogger(PoolResourceTrackerHelper.class);

    // Tracker instance names
    public static final String IMAGES_TRACKER_NAME = "IMAGES_TRACKER";
    public static final String IMAGE_SNAPSHOTS_TRACKER_NAME = "IMAGE_SNAPSHOTS_TRACKER";
    public static final String NETWORKS_TRACKER_NAME = "NETWORKS_TRACKER";
    public static final String COMPUTE_CONTAINERS_TRACKER_NAME = "COMPUTE_CONTAINERS_TRACKER";
    public static final String WORKLOAD_CONTAINERS_TRACKER_NAME = "WORKLOAD_CONTAINERS_TRACKER";
    public static final String STORAGES_TRACKER_NAME = "STORAGES_TRACKER";

    // Data keys within each TrackerObject
    public static final String KEY_IMAGES = "images";
    public static final String KEY_IMAGE_SNAPSHOTS = "imageSnapshots";
    public static final String KEY_NETWORKS = "networks";
    public static final String KEY_COMPUTE_CONTAINERS = "computeContainers";
    public static final String KEY_WORKLOAD_CONTAINERS = "workloadContainers";
    public static final String KEY_STORAGES = "storages";

    /**
     * Written next to every list by writeList, so each tracker object carries its own provider ID
     * and write time.
     */
    private static final String KEY_PROVIDER_ID = "providerId";
    private static final String KEY_LAST_UPDATED = "lastUpdated";

    /**
     * Upper bound on attempts in getOrCreateObject, pushUpdates and removeObject; retries follow
     * each other immediately, with no delay between them.
     */
    private static final int MAX_RETRIES = 10;

    /**
     * The private constructor touches no static field, so creating INSTANCE before the manager and
     * trackers are initialized is harmless.
     */
    private static final PoolResourceTrackerHelper INSTANCE = new PoolResourceTrackerHelper();
    private static final TrackerManager manager = TrackerManager.getInstance();

    /**
     * Looked up once at class load; because each resource kind has its own tracker, one provider
     * ID names up to six separate tracker objects.
     */
    private static final TrackerInstance imagesTracker =
            manager.getTrackerInstance(IMAGES_TRACKER_NAME);
    private static final TrackerInstance imageSnapshotsTracker =
            manager.getTrackerInstance(IMAGE_SNAPSHOTS_TRACKER_NAME);
    private static final TrackerInstance networksTracker =
            manager.getTrackerInstance(NETWORKS_TRACKER_NAME);
    private static final TrackerInstance computeContainersTracker =
            manager.getTrackerInstance(COMPUTE_CONTAINERS_TRACKER_NAME);
    private static final TrackerInstance workloadContainersTracker =
            manager.getTrackerInstance(WORKLOAD_CONTAINERS_TRACKER_NAME);
    private static final TrackerInstance storagesTracker =
            manager.getTrackerInstance(STORAGES_TRACKER_NAME);

    /**
     * clearProviderCache takes the write lock; list writes take the read lock.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    private PoolResourceTrackerHelper() {
    }

    public static PoolResourceTrackerHelper getInstance() {
        return INSTANCE;
    }

    // ===== Write =====

    public void updateProviderImages(String providerId,
                                     List<ImageDetails> images) {
        // images.size() is evaluated before writeList, so a null list throws a
        // NullPointerException here and nothing is written.
        LOGGER.debug("Updating {} images for provider: {}", new Object[]{images.size(), providerId});
        // serializeBase stores only id, name, description and additional data, so subtype-specific
        // fields of ImageDetails are not kept.
        writeList(imagesTracker, providerId, KEY_IMAGES, images, this::serializeBase);
    }

    public void updateProviderImageSnapshots(String providerId,
                                              List<ImageSnapshotDetails> imageSnapshots) {
        LOGGER.debug("Updating {} image snapshots for provider: {}",
                new Object[]{imageSnapshots.size(), providerId});
        writeList(imageSnapshotsTracker, providerId, KEY_IMAGE_SNAPSHOTS, imageSnapshots, this::serializeBase);
    }

    public void updateProviderNetworks(String providerId,
                                        List<NetworkDetails> networks) {
        LOGGER.debug("Updating {} networks for provider: {}", new Object[]{networks.size(), providerId});
        // Networks use serializeNetwork so the network type survives as an extra fifth field.
        writeList(networksTracker, providerId, KEY_NETWORKS, networks, this::serializeNetwork);
    }

    public void updateProviderComputeContainers(String providerId,
                                                 List<ComputeContainerDetails> containers) {
        LOGGER.debug("Updating {} compute containers for provider: {}",
                new Object[]{containers.size(), providerId});
        writeList(computeContainersTracker, providerId, KEY_COMPUTE_CONTAINERS, containers, this::serializeBase);
    }

    public void updateProviderWorkloadContainers(String providerId,
                                                  List<WorkloadContainerDetails> containers) {
        LOGGER.debug("Updating {} workload containers for provider: {}",
                new Object[]{containers.size(), providerId});
        writeList(workloadContainersTracker, providerId, KEY_WORKLOAD_CONTAINERS, containers, this::serializeBase);
    }

    public void updateProviderStorages(String providerId,
                                        List<StorageDetails> storages) {
        LOGGER.debug("Updating {} storages for provider: {}", new Object[]{storages.size(), providerId});
        writeList(storagesTracker, providerId, KEY_STORAGES, storages, this::serializeBase);
    }

    // ===== Read list =====

    public List<ImageDetails> getProviderImages(String providerId) {
        // Never returns null; a provider with no tracker object or no stored list yields an empty
        // list.
        return readList(imagesTracker, providerId, KEY_IMAGES, this::deserializeImage);
    }

    public List<ImageSnapshotDetails> getProviderImageSnapshots(String providerId) {
        return readList(imageSnapshotsTracker, providerId, KEY_IMAGE_SNAPSHOTS, this::deserializeImageSnapshot);
    }

    public ImageSnapshotDetails getImageSnapshotDetailsById(String providerId,
                                                             String imageSnapshotId) {
        // The ID is normalized by the utility before matching; the result is compared with both
        // the stored id and the name, and the first match in stored order wins.
        imageSnapshotId = Utility.extractValueFromKeyValuePair(imageSnapshotId);
        List<ImageSnapshotDetails> snapshots = getProviderImageSnapshots(providerId);
        if (snapshots != null) {
            for (ImageSnapshotDetails snapshot : snapshots) {
                if (snapshot != null && imageSnapshotId != null &&
                        (imageSnapshotId.equals(snapshot.getId()) ||
                         imageSnapshotId.equals(snapshot.getName()))) {
                    return snapshot;
                }
            }
        }
        // Also reached when the normalized ID is null, since the loop condition then never
        // matches.
        return null;
    }

    public ImageDetails getImageDetailsById(String providerId, String imageId) {
        imageId = Utility.extractValueFromKeyValuePair(imageId);
        List<ImageDetails> images = getProviderImages(providerId);
        if (images != null) {
            for (ImageDetails image : images) {
                if (image != null && imageId != null &&
                    (imageId.equals(image.getId()) ||
                     imageId.equals(image.getName()))) {
                    return image;
                }
            }
        }
        return null;
    }

    public List<NetworkDetails> getProviderNetworks(String providerId) {
        return readList(networksTracker, providerId, KEY_NETWORKS, this::deserializeNetwork);
    }

    public NetworkDetails getNetworkDetailsById(String providerId, String networkId) {
        networkId = Utility.extractValueFromKeyValuePair(networkId);
        List<NetworkDetails> networks = getProviderNetworks(providerId);
        if (networks != null) {
            for (NetworkDetails network : networks) {
                if (network != null && networkId != null &&
                        (networkId.equals(network.getId()) ||
                        networkId.equals(network.getName()))) {
                    return network;
                }
            }
        }
        return null;
    }

    public List<ComputeContainerDetails> getProviderComputeContainers(String providerId) {
        return readList(computeContainersTracker, providerId, KEY_COMPUTE_CONTAINERS, this::deserializeContainer);
    }

    public ComputeContainerDetails getComputeContainerDetailsById(String providerId,
                                                                   String resourcePoolId) {
        // Unlike images, snapshots and networks, compute containers are matched by ID only, never
        // by name.
        resourcePoolId = Utility.extractValueFromKeyValuePair(resourcePoolId);
        List<ComputeContainerDetails> containers = getProviderComputeContainers(providerId);
        if (containers != null) {
            for (ComputeContainerDetails container : containers) {
                if (container != null && resourcePoolId != null &&
                        resourcePoolId.equals(container.getId())) {
                    return container;
                }
            }
        }
        return null;
    }

    public List<WorkloadContainerDetails> getProviderWorkloadContainers(String providerId) {
        return readList(workloadContainersTracker, providerId, KEY_WORKLOAD_CONTAINERS, this::deserializeWorkloadContainer);
    }

    public WorkloadContainerDetails getWorkloadContainerDetailsById(String providerId,
                                                                      String containerId) {
        // Workload containers, like compute containers, match by ID only.
        containerId = Utility.extractValueFromKeyValuePair(containerId);
        List<WorkloadContainerDetails> containers = getProviderWorkloadContainers(providerId);
        if (containers != null) {
            for (WorkloadContainerDetails container : containers) {
                if (container != null && containerId != null &&
                        containerId.equals(container.getId())) {
                    return container;
                }
            }
        }
        return null;
    }

    public List<StorageDetails> getProviderStorages(String providerId) {
        return readList(storagesTracker, providerId, KEY_STORAGES, this::deserializeStorage);
    }

    public StorageDetails getStorageDetailsById(String providerId,
                                                 String storageId) {
        // Storages likewise match by ID only.
        storageId = Utility.extractValueFromKeyValuePair(storageId);
        List<StorageDetails> storages = getProviderStorages(providerId);
        if (storages != null) {
            for (StorageDetails storage : storages) {
                if (storage != null && storageId != null &&
                    storageId.equals(storage.getId())) {
                    return storage;
                }
            }
        }
        return null;
    }

    // ===== Read as Map (ID → Details) =====

    public Map<String, ImageDetails> getProviderImagesAsMap(String providerId) {
        // toMap keeps the first item for a repeated ID and skips items whose ID is null,
        // preserving stored order.
        return toMap(getProviderImages(providerId));
    }

    public Map<String, ImageSnapshotDetails> getProviderImageSnapshotsAsMap(String providerId) {
        return toMap(getProviderImageSnapshots(providerId));
    }

    public Map<String, NetworkDetails> getProviderNetworksAsMap(String providerId) {
        return toMap(getProviderNetworks(providerId));
    }

    public Map<String, ComputeContainerDetails> getProviderComputeContainersAsMap(String providerId) {
        return toMap(getProviderComputeContainers(providerId));
    }

    public Map<String, WorkloadContainerDetails> getProviderWorkloadContainersAsMap(String providerId) {
        return toMap(getProviderWorkloadContainers(providerId));
    }

    public Map<String, StorageDetails> getProviderStoragesAsMap(String providerId) {
        return toMap(getProviderStorages(providerId));
    }

    /**
     * Returns all provider IDs currently cached (based on networks tracker).
     */
    public List<String> getAllNetworkProviderIds() {
        // Only the networks tracker is consulted, so a provider that has cached images or storages
        // but no networks object is not listed.
        return networksTracker.getTrackerObjectIds();
    }

    // ===== Cache management =====

    public void clearProviderCache(String providerId) {
        // Guarded because a blank ID would otherwise be passed to each of the six removals.
        if (providerId == null || providerId.isBlank()) {
            LOGGER.error("Cannot clear cache: providerId is null or blank");
            return;
        }

        // The write lock waits for running writeList calls and blocks new ones, so no write can
        // re-create an object partway through the clear; readers are not blocked and may briefly
        // see some trackers cleared and others not.
        lock.writeLock().lock();
        try {
            // Each removal handles its own RemoveException inside removeObject, so a failure on
            // one tracker does not stop the remaining removals.
            removeObject(imagesTracker, providerId, KEY_IMAGES);
            removeObject(imageSnapshotsTracker, providerId, KEY_IMAGE_SNAPSHOTS);
            removeObject(networksTracker, providerId, KEY_NETWORKS);
            removeObject(computeContainersTracker, providerId, KEY_COMPUTE_CONTAINERS);
            removeObject(workloadContainersTracker, providerId, KEY_WORKLOAD_CONTAINERS);
            removeObject(storagesTracker, providerId, KEY_STORAGES);
            LOGGER.info("Cleared all pool-resource cache for provider: {}", new Object[]{providerId});
        } finally {
            lock.writeLock().unlock();
        }
    }

    // ===== Generic helpers =====

    private <T extends BaseDetails> void writeList(TrackerInstance tracker, String providerId, String dataKey,
                                                   List<T> items, Function<T, String> serializer) {
        // The read lock is shared, so writes for different trackers or providers proceed together
        // and are only excluded while clearProviderCache holds the write lock.
        lock.readLock().lock();
        try {
            TrackerObject obj = getOrCreateObject(tracker, providerId);
            TrackerObject.Updater updater = obj.getUpdater();
            // The whole stored list under dataKey is replaced, not merged; a null element in items
            // makes the serializer throw before anything is pushed.
            updater.setStringList(dataKey, items.stream().map(serializer).toList());
            updater.setLong(KEY_LAST_UPDATED, TimeUtil.getElapsedTimeMillis());
            updater.setString(KEY_PROVIDER_ID, providerId);
            // The list, timestamp and provider ID are set on one updater and pushed in a single
            // call, so they are sent together.
            pushUpdates(providerId, updater, dataKey);
        } finally {
            lock.readLock().unlock();
        }
    }

    private <T> List<T> readList(
            TrackerInstance tracker, String providerId,
            String dataKey, Function<String, T> deserializer) {
        // Read without the lock; the object may be removed by clearProviderCache right after this
        // lookup.
        TrackerObject obj = tracker.getTrackerObject(providerId);
        if (obj == null) {
            return Collections.emptyList();
        }
        List<String> raw = obj.getStringList(dataKey);
        if (raw == null || raw.isEmpty()) {
            return Collections.emptyList();
        }
        // Each stored string maps to one fresh details object; toList returns an unmodifiable
        // list.
        return raw.stream().map(deserializer).toList();
    }

    // ===== Serialization / Deserialization =====

    private <T extends BaseDetails> String serializeBase(T d) {
        // Example: id img-1, name win, description null, additional data {os=win} gives
        // img-1|win||os=win; round-tripping needs fields free of the pipe character and extra-data
        // keys and values free of commas.
        return d.getId() + "|" + nvl(d.getName()) + "|" + nvl(d.getDescription()) + "|"
                + serializeExtendedInfo(d.getAdditionalData());
    }

    private String serializeNetwork(NetworkDetails d) {
        // Layout is id|name|description|type|extra, with the type written as its enum constant
        // name, or empty when the type is null.
        return d.getId() + "|" + nvl(d.getName()) + "|" + nvl(d.getDescription()) + "|"
                + (d.getType() != null ? d.getType().name() : "") + "|"
                + serializeExtendedInfo(d.getAdditionalData());
    }

    private String serializeExtendedInfo(Map<String, Object> info) {
        if (info == null || info.isEmpty()) {
            return "";
        }
        // Values are rendered with their string form, so after a round trip every additional-data
        // value comes back as a String; entry order follows the map's iteration order.
        return info.entrySet().stream()
                .map(e -> e.getKey() + "=" + e.getValue())
                .collect(Collectors.joining(","));
    }

    private ImageDetails deserializeImage(String raw) {
        return deserializeBase(raw, new ImageDetails());
    }

    private ImageSnapshotDetails deserializeImageSnapshot(String raw) {
        return deserializeBase(raw, new ImageSnapshotDetails());
    }

    private NetworkDetails deserializeNetwork(String raw) {
        // The -1 limit keeps trailing empty fields, so a network with empty description, type and
        // extra data still splits into five parts instead of two.
        String[] p = raw.split("\\|", -1);
        NetworkDetails d = new NetworkDetails();
        if (p.length >= 5) {
            d.setId(empty(p[0]));
            d.setName(empty(p[1]));
            d.setDescription(empty(p[2]));
            d.setType(parseNetworkType(p[3]));
            d.setAdditionalData(deserializeExtendedInfo(p[4]));
        } else {
            // Strings with fewer than five fields, such as one in the four-field base layout,
            // still load their common fields, leaving the type unset.
            deserializeBase(raw, d);
        }
        return d;
    }

    private WorkloadContainerDetails deserializeWorkloadContainer(String raw) {
        return deserializeBase(raw, new WorkloadContainerDetails());
    }

    private StorageDetails deserializeStorage(String raw) {
        return deserializeBase(raw, new StorageDetails());
    }

    private ComputeContainerDetails deserializeContainer(String raw) {
        return deserializeBase(raw, new ComputeContainerDetails());
    }

    private <T extends BaseDetails> T deserializeBase(String raw, T instance) {
        // Example: img-1|win|| splits into img-1, win, empty, empty (four parts) thanks to the -1
        // limit; without it the trailing empties would be dropped, giving two parts and leaving
        // every field unset.
        String[] p = raw.split("\\|", -1);
        if (p.length >= 4) {
            instance.setId(empty(p[0]));
            instance.setName(empty(p[1]));
            instance.setDescription(empty(p[2]));
            instance.setAdditionalData(deserializeExtendedInfo(p[3]));
        }
        // Input with fewer than four fields returns the new instance with nothing set rather than
        // failing.
        return instance;
    }

    private Map<String, Object> deserializeExtendedInfo(String raw) {
        if (raw == null || raw.isEmpty()) {
            return Collections.emptyMap();
        }
        // Segments without an equals sign are dropped; the split limit of 2 keeps later equals
        // signs in the value (k=a=b gives k to a=b), and for a repeated key the first value wins.
        return Arrays.stream(raw.split(","))
                .filter(s -> s.contains("="))
                .map(s -> s.split("=", 2))
                .collect(Collectors.toMap(
                        parts -> parts[0],
                        parts -> parts.length > 1 ? parts[1] : "",
                        (a, b) -> a));
    }

    private NetworkDetails.NetworkType parseNetworkType(String raw) {
        if (raw == null || raw.isEmpty()) {
            return null;
        }
        try {
            // Upper-casing lets lower-case stored names resolve; an unknown name yields a null
            // type instead of propagating the exception.
            return NetworkDetails.NetworkType.valueOf(raw.toUpperCase());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // ===== Retry helpers =====

    public TrackerObject getOrCreateObject(TrackerInstance tracker, String objectId) {
        // Fast path: an existing object is reused, so repeated writes for a provider update the
        // same object.
        TrackerObject existing = tracker.getTrackerObject(objectId);
        if (existing != null) {
            return existing;
        }

        TrackerObject obj = new TrackerObject(objectId);
        int attempt = 0;

        while (attempt < MAX_RETRIES) {
            try {
                tracker.addTrackerObject(obj, false);
                return obj;
            } catch (AddException e) {
                LOGGER.debug("Add attempt {}/{} failed for {}: {}",
                             new Object[]{attempt + 1, MAX_RETRIES, objectId, e.getMessage()});
                // A failed add may mean another thread added the same ID first, so the object now
                // in the tracker is preferred over the local one.
                TrackerObject current = tracker.getTrackerObject(objectId);
                if (current != null) {
                    return current;
                }
                if (e.isPermanent()) {
                    // After a permanent failure the local object is returned even though it was
                    // never added to the tracker.
                    return obj;
                }
                attempt++;
            }
        }
        // Reached after MAX_RETRIES transient failures; the returned object is likewise not in the
        // tracker.
        return obj;
    }

    private void pushUpdates(String objectId, TrackerObject.Updater updater, String dataKey) {

        int attempt = 0;
        while (attempt < MAX_RETRIES) {
            try {
                // Callers never see an exception from a failed push: a permanent failure returns
                // after only a debug log, and exhausted retries end with the warning below.
                updater.pushUpdates();
                return;
            } catch (UpdateException e) {
                LOGGER.debug("Push attempt {}/{} failed for {} ({}): {}",
                             new Object[]{attempt + 1, MAX_RETRIES, objectId, dataKey, e.getMessage()});
                if (e.isPermanent()) {
                    return;
                }
                attempt++;
            }
        }
        LOGGER.warn("Failed to push updates for provider {} key {} after {} attempts",
                    new Object[]{objectId, dataKey, MAX_RETRIES});
    }

    private void removeObject(TrackerInstance tracker, String objectId, String resourceType) {
        int attempt = 0;
        while (attempt < MAX_RETRIES) {
            try {
                // A permanent failure or exhausted retries ends silently except for the
                // per-attempt debug logs; no warning is logged here, unlike pushUpdates.
                tracker.removeTrackerObject(objectId);
                return;
            } catch (RemoveException e) {
                LOGGER.debug("Remove attempt {}/{} failed for {} ({}): {}",
                             new Object[]{attempt + 1, MAX_RETRIES, objectId, resourceType, e.getMessage()});
                if (e.isPermanent()) {
                    return;
                }
                attempt++;
            }
        }
    }

    // ===== Utility =====

    private static <T extends BaseDetails> Map<String, T> toMap(List<T> list) {
        // LinkedHashMap keeps the order of the stored list; the containsKey check makes the first
        // item win for a repeated ID.
        Map<String, T> map = new LinkedHashMap<>();
        for (T item : list) {
            if (item.getId() != null && !map.containsKey(item.getId())) {
                map.put(item.getId(), item);
            }
        }
        return map;
    }

    private static String empty(String s) {
        // Inverse of nvl: a null name or description is written as an empty field and read back as
        // null, so both null and empty text come back as null.
        return s == null || s.isEmpty() ? null : s;
    }

    private static String nvl(String s) {
        return s != null ? s : "";
    }
}

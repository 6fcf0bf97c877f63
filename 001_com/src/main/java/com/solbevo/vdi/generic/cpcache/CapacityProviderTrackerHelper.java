package com.solbevo.vdi.generic.cpcache;

import com.solbevo.vdi.generic.model.ImageDetails;
import com.solbevo.vdi.generic.model.NetworkDetails;
import com.solbevo.vdi.generic.model.ResourceContainerDetails;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.tracker.AddException;
import com.solbevo.vdi.tracker.RemoveException;
import com.solbevo.vdi.tracker.TrackerInstance;
import com.solbevo.vdi.tracker.TrackerManager;
import com.solbevo.vdi.tracker.TrackerObject;
import com.solbevo.vdi.tracker.UpdateException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

/**
 * Helper class to handle caching for resource images, resource containers, and networks.
 */
public final class CapacityProviderTrackerHelper {
    private static final Logger LOGGER = Logger.getLogger(CapacityProviderTrackerHelper.class);
    
    // Constants for tracker keys
    private static final String IMAGES = "images";
    private static final String NETWORKS = "networks";
    private static final String RESOURCE_CONTAINERS = "resourceContainers";
    private static final String PROVIDER_ID = "providerId";
    private static final String LAST_UPDATED = "lastUpdated";
    
    /**
     * Transient tracker errors are retried up to this many attempts with no pause between them.
     * Permanent errors stop the loop at once.
     */
    private static final int MAX_RETRIES_TRACKER = 10;
    
    // Tracker names
    public static final String CP_IMAGES_TRACKER_NAME = "CP_IMAGES_TRACKER";
    public static final String CP_NETWORKS_TRACKER_NAME = "CP_NETWORKS_TRACKER";
    public static final String CP_RESOURCE_CONTAINERS_TRACKER_NAME = "CP_RESOURCE_CONTAINERS_TRACKER";
    
    /**
     * Must stay above the tracker fields. Static fields initialise in source order, so moving it
     * below them would make getTrackerInstance run on a null manager.
     */
    private static final TrackerManager manager = TrackerManager.getInstance();
    
    private static final TrackerInstance imagesTracker = manager.getTrackerInstance(CP_IMAGES_TRACKER_NAME);
    private static final TrackerInstance networksTracker = manager.getTrackerInstance(CP_NETWORKS_TRACKER_NAME);
    private static final TrackerInstance resourceContainersTracker = manager.getTrackerInstance(CP_RESOURCE_CONTAINERS_TRACKER_NAME);
    
    private static final CapacityProviderTrackerHelper INSTANCE = new CapacityProviderTrackerHelper();
    
    // Thread safety for cache operations
    private final ReadWriteLock cacheLock = new ReentrantReadWriteLock();
    
    /**
     * Single shared instance, reached through getInstance.
     */
    private CapacityProviderTrackerHelper() {
    }
    
    public static CapacityProviderTrackerHelper getInstance() {
        return INSTANCE;
    }
    
    /**
     * Updates the images tracker with the given images for a provider
     * @param providerId The provider ID
     * @param images The list of images to cache
     */
    public void updateProviderImages(String providerId, List<ImageDetails> images) {
        // images must be non-null; size() is called before anything else.
        LOGGER.debug("Updating {} images for provider: {}", images.size(), providerId);
        
        // Get or create tracker object
        TrackerObject trackerObject = createAndGetTrackerObject(imagesTracker, providerId);
        TrackerObject.Updater updater = trackerObject.getUpdater();
        
        // Store full image details in tracker
        List<String> imageData = images.stream()
            .map(this::serializeImageDetails)
            .toList();
        
        // Replaces the whole stored list. An empty input stores an empty list rather than removing
        // the object.
        updater.setStringList(IMAGES, imageData);
        // Wall-clock time in milliseconds since the epoch, as read back by
        // getImagesLastUpdateTime.
        updater.setLong(LAST_UPDATED, System.currentTimeMillis());
        updater.setString(PROVIDER_ID, providerId);
        // All three fields set above are sent in one push.
        pushUpdates(providerId, updater, "images");
    }
    
    /**
     * Retrieves cached images for a provider
     * @param providerId The provider ID
     * @return List of cached images, empty list if none found
     */
    public List<ImageDetails> getProviderImages(String providerId) {
        // No object for the provider gives a new, modifiable empty list.
        TrackerObject trackerObject = imagesTracker.getTrackerObject(providerId);
        if (trackerObject == null) {
            return new ArrayList<>();
        }
        
        List<String> imageData = trackerObject.getStringList(IMAGES);
        if (imageData == null) {
            return new ArrayList<>();
        }
        
        // The non-empty result is unmodifiable. An entry that fails to parse becomes an empty
        // ImageDetails instead of being dropped, so the count always matches what was stored.
        return imageData.stream()
            .map(this::deserializeImageDetails)
            .toList();
    }
    
    /**
     * Updates the networks tracker with the given networks for a provider
     * @param providerId The provider ID
     * @param networks The list of networks to cache
     */
    public void updateProviderNetworks(String providerId, List<NetworkDetails> networks) {
        // networks must be non-null. Same storage rules as updateProviderImages.
        LOGGER.debug("Updating {} networks for provider: {}", networks.size(), providerId);
        
        TrackerObject trackerObject = createAndGetTrackerObject(networksTracker, providerId);
        TrackerObject.Updater updater = trackerObject.getUpdater();
        
        // Store full network details in tracker
        List<String> networkData = networks.stream()
            .map(this::serializeNetworkDetails)
            .toList();
        
        updater.setStringList(NETWORKS, networkData);
        updater.setLong(LAST_UPDATED, System.currentTimeMillis());
        updater.setString(PROVIDER_ID, providerId);
        pushUpdates(providerId, updater, "networks");
    }
    
    /**
     * Retrieves cached networks for a provider
     * @param providerId The provider ID
     * @return List of cached networks, empty list if none found
     */
    public List<NetworkDetails> getProviderNetworks(String providerId) {
        // Same contract as getProviderImages: modifiable empty list when absent, unmodifiable list
        // otherwise.
        TrackerObject trackerObject = networksTracker.getTrackerObject(providerId);
        if (trackerObject == null) {
            return new ArrayList<>();
        }
        
        List<String> networkData = trackerObject.getStringList(NETWORKS);
        if (networkData == null) {
            return new ArrayList<>();
        }
        
        return networkData.stream()
            .map(this::deserializeNetworkDetails)
            .toList();
    }
    
    /**
     * Updates the resource containers tracker with the given containers for a provider
     * @param providerId The provider ID
     * @param containers The list of resource containers to cache
     */
    public void updateProviderResourceContainers(String providerId, List<ResourceContainerDetails> containers) {
        // containers must be non-null. Same storage rules as updateProviderImages.
        LOGGER.debug("Updating {} resource containers for provider: {}", containers.size(), providerId);
        
        TrackerObject trackerObject = createAndGetTrackerObject(resourceContainersTracker, providerId);
        TrackerObject.Updater updater = trackerObject.getUpdater();
        
        // Store full container details in tracker
        List<String> containerData = containers.stream()
            .map(this::serializeResourceContainerDetails)
            .toList();
        
        updater.setStringList(RESOURCE_CONTAINERS, containerData);
        updater.setLong(LAST_UPDATED, System.currentTimeMillis());
        updater.setString(PROVIDER_ID, providerId);
        pushUpdates(providerId, updater, "resourceContainers");
    }
    
    /**
     * Retrieves cached resource containers for a provider
     * @param providerId The provider ID
     * @return List of cached resource containers, empty list if none found
     */
    public List<ResourceContainerDetails> getProviderResourceContainers(String providerId) {
        // Same contract as getProviderImages: modifiable empty list when absent, unmodifiable list
        // otherwise.
        TrackerObject trackerObject = resourceContainersTracker.getTrackerObject(providerId);
        if (trackerObject == null) {
            return new ArrayList<>();
        }
        
        List<String> containerData = trackerObject.getStringList(RESOURCE_CONTAINERS);
        if (containerData == null) {
            return new ArrayList<>();
        }
        
        return containerData.stream()
            .map(this::deserializeResourceContainerDetails)
            .toList();
    }
    
    /**
     * Gets all cached provider IDs for images
     * @return List of provider IDs that have cached images
     */
    public List<String> getAllImageProviderIds() {
        return imagesTracker.getTrackerObjectIds();
    }
    
    /**
     * Gets all cached provider IDs for networks
     * @return List of provider IDs that have cached networks
     */
    public List<String> getAllNetworkProviderIds() {
        return networksTracker.getTrackerObjectIds();
    }
    
    /**
     * Gets all cached provider IDs for resource containers
     * @return List of provider IDs that have cached resource containers
     */
    public List<String> getAllResourceContainerProviderIds() {
        return resourceContainersTracker.getTrackerObjectIds();
    }
    
    /**
     * Gets the last update time for a provider's images
     * @param providerId The provider ID
     * @return Last update timestamp in milliseconds, null if no cache exists
     */
    public Long getImagesLastUpdateTime(String providerId) {
        TrackerObject trackerObject = imagesTracker.getTrackerObject(providerId);
        // Null means no object exists for the provider in the images tracker.
        return trackerObject != null ? trackerObject.getLong(LAST_UPDATED) : null;
    }
    
    /**
     * Gets the last update time for a provider's networks
     * @param providerId The provider ID
     * @return Last update timestamp in milliseconds, null if no cache exists
     */
    public Long getNetworksLastUpdateTime(String providerId) {
        TrackerObject trackerObject = networksTracker.getTrackerObject(providerId);
        return trackerObject != null ? trackerObject.getLong(LAST_UPDATED) : null;
    }
    
    /**
     * Gets the last update time for a provider's resource containers
     * @param providerId The provider ID
     * @return Last update timestamp in milliseconds, null if no cache exists
     */
    public Long getResourceContainersLastUpdateTime(String providerId) {
        TrackerObject trackerObject = resourceContainersTracker.getTrackerObject(providerId);
        return trackerObject != null ? trackerObject.getLong(LAST_UPDATED) : null;
    }
    
    /**
     * Creates or gets existing tracker object for the given provider
     */
    private TrackerObject createAndGetTrackerObject(TrackerInstance tracker, String objectId) {
        TrackerObject trackerObject;
        List<String> trackerObjectIds = tracker.getTrackerObjectIds();
        if (!trackerObjectIds.isEmpty() && trackerObjectIds.contains(objectId)) {
            trackerObject = tracker.getTrackerObject(objectId);
        } else {
            // A new object is created only when the provider id is not already listed in the
            // tracker. The object is added without its data, which is pushed afterwards by the
            // caller.
            trackerObject = new TrackerObject(objectId);
            
            int retryCount = 0;
            // If every attempt fails transiently, the loop ends without raising, the same as after
            // a permanent error.
            while (retryCount < MAX_RETRIES_TRACKER) {
                try {
                    tracker.addTrackerObject(trackerObject, false);
                    break;
                } catch (AddException e) {
                    LOGGER.debug("Failed to add capacity provider tracker object {}", objectId, e);
                    if (!e.isPermanent()) {
                        retryCount++;
                        LOGGER.debug("Retrying adding capacity provider tracker object {}", objectId);
                    } else {
                        LOGGER.debug("Failed to add capacity provider tracker object for {} as the error is permanent", objectId);
                        break;
                    }
                }
            }
        }
        // The object is returned whether or not the add succeeded.
        return trackerObject;
    }
    
    /**
     * Push updates to tracker object with retry logic
     */
    private void pushUpdates(String objectId, TrackerObject.Updater updater, String resourceType) {
        // Up to MAX_RETRIES_TRACKER attempts on transient errors. A permanent error or exhausted
        // retries returns silently, so callers cannot tell whether the data reached the tracker.
        int retryCount = 0;
        while (retryCount < MAX_RETRIES_TRACKER) {
            try {
                updater.pushUpdates();
                break;
            } catch (UpdateException e) {
                LOGGER.debug("Failed to update the tracker object config for capacity provider {} {}", resourceType, objectId, e);
                if (!e.isPermanent()) {
                    retryCount++;
                    LOGGER.debug("Retrying updating capacity provider tracker object {}", objectId);
                } else {
                    LOGGER.debug("Failed to push updates to capacity provider tracker object for {} as the error is permanent", objectId);
                    break;
                }
            }
        }
    }
    
    /**
     * Removes tracker object with retry logic
     */
    private void removeTrackerObject(TrackerInstance tracker, String objectId, String resourceType) {
        // Removal failures are logged and never thrown. After a permanent error or exhausted
        // retries the object may still be present.
        int retryCount = 0;
        while (retryCount < MAX_RETRIES_TRACKER) {
            try {
                tracker.removeTrackerObject(objectId);
                break;
            } catch (RemoveException e) {
                LOGGER.debug("Failed to remove the tracker object config for capacity provider {} {}", resourceType, objectId, e);
                if (!e.isPermanent()) {
                    retryCount++;
                    LOGGER.debug("Retrying to remove the tracker object for {} {}", resourceType, objectId);
                } else {
                    LOGGER.debug("Failed to remove the tracker object for {} {} as the error is permanent", resourceType, objectId);
                    break;
                }
            }
        }
    }
    
    /**
     * Serializes ImageDetails to string format for tracker storage
     * Format: id|name|description|extendedInfoMap
     */
    private String serializeImageDetails(ImageDetails image) {
        // Null fields are written as empty strings. For example, id "img-1", name null,
        // description "d" and extended info {os=linux} give "img-1||d|os=linux". Fields are
        // expected not to contain '|', since it is the field separator.
        return String.format("%s|%s|%s|%s",
            image.getId() != null ? image.getId() : "",
            image.getName() != null ? image.getName() : "",
            image.getDescription() != null ? image.getDescription() : "",
            serializeExtendedInfo(image.getExtendedInfo()));
    }
    
    /**
     * Deserializes string format back to ImageDetails
     */
    private ImageDetails deserializeImageDetails(String data) {
        // The -1 limit matters because a record with no description and no extended info ends in
        // "||". For example, "img-1|name||" splits into 4 parts with it but only 2 without it,
        // which would fall through to the empty fallback.
        String[] parts = data.split("\\|", -1); // -1 to keep empty strings
        // A field containing '|' gives more than 4 parts. Only the first four are read, so such
        // values come back shifted or cut. Fewer than 4 parts yields an object with every field
        // unset.
        if (parts.length >= 4) {
            ImageDetails image = new ImageDetails();
            // Empty fields are read back as null, so "" and null are not told apart after a round
            // trip.
            image.setId(parts[0].isEmpty() ? null : parts[0]);
            image.setName(parts[1].isEmpty() ? null : parts[1]);
            image.setDescription(parts[2].isEmpty() ? null : parts[2]);
            image.setExtendedInfo(deserializeExtendedInfo(parts[3]));
            return image;
        }
        // Fallback to empty ImageDetails if parsing fails
        return new ImageDetails();
    }
    
    /**
     * Serializes NetworkDetails to string format for tracker storage
     * Format: id|name|description|extendedInfoMap
     */
    private String serializeNetworkDetails(NetworkDetails network) {
        return String.format("%s|%s|%s|%s",
            network.getId() != null ? network.getId() : "",
            network.getName() != null ? network.getName() : "",
            network.getDescription() != null ? network.getDescription() : "",
            serializeExtendedInfo(network.getExtendedInfo()));
    }
    
    /**
     * Deserializes string format back to NetworkDetails
     */
    private NetworkDetails deserializeNetworkDetails(String data) {
        String[] parts = data.split("\\|", -1); // -1 to keep empty strings
        if (parts.length >= 4) {
            NetworkDetails network = new NetworkDetails();
            network.setId(parts[0].isEmpty() ? null : parts[0]);
            network.setName(parts[1].isEmpty() ? null : parts[1]);
            network.setDescription(parts[2].isEmpty() ? null : parts[2]);
            network.setExtendedInfo(deserializeExtendedInfo(parts[3]));
            return network;
        }
        // Fallback to empty NetworkDetails if parsing fails
        return new NetworkDetails();
    }
    
    /**
     * Serializes ResourceContainerDetails to string format for tracker storage
     * Format: id|name|description|extendedInfoMap
     */
    private String serializeResourceContainerDetails(ResourceContainerDetails container) {
        return String.format("%s|%s|%s|%s",
            container.getId() != null ? container.getId() : "",
            container.getName() != null ? container.getName() : "",
            container.getDescription() != null ? container.getDescription() : "",
            serializeExtendedInfo(container.getExtendedInfo()));
    }
    
    /**
     * Deserializes string format back to ResourceContainerDetails
     */
    private ResourceContainerDetails deserializeResourceContainerDetails(String data) {
        String[] parts = data.split("\\|", -1); // -1 to keep empty strings
        if (parts.length >= 4) {
            ResourceContainerDetails container = new ResourceContainerDetails();
            container.setId(parts[0].isEmpty() ? null : parts[0]);
            container.setName(parts[1].isEmpty() ? null : parts[1]);
            container.setDescription(parts[2].isEmpty() ? null : parts[2]);
            container.setExtendedInfo(deserializeExtendedInfo(parts[3]));
            return container;
        }
        // Fallback to empty ResourceContainerDetails if parsing fails
        return new ResourceContainerDetails();
    }
    
    /**
     * Serializes extended info map to string format
     * Format: key=value,key=value
     */
    private String serializeExtendedInfo(Map<String, String> extendedInfo) {
        // A null map and an empty map both become "", which reads back as an empty map.
        if (extendedInfo == null || extendedInfo.isEmpty()) {
            return "";
        }
        // Entry order follows the map's iteration order. Keys and values are expected not to
        // contain ',', and keys not to contain '=', since those characters delimit entries.
        return extendedInfo.entrySet().stream()
            .map(entry -> entry.getKey() + "=" + entry.getValue())
            .collect(Collectors.joining(","));
    }
    
    /**
     * Deserializes string format back to extended info map
     */
    private Map<String, String> deserializeExtendedInfo(String data) {
        // The empty map returned here is immutable, unlike the map built below.
        if (data == null || data.isEmpty()) {
            return Collections.emptyMap();
        }
        // A value may contain '=' because only the first '=' splits. For example, "a=1,b=x=y"
        // gives {a=1, b=x=y}. Pieces with no '=' are dropped, and for a repeated key the last
        // value wins.
        return Arrays.stream(data.split(","))
            .filter(pair -> pair.contains("="))
            .map(pair -> pair.split("=", 2))
            .collect(Collectors.toMap(
                    arr -> arr[0],
                    arr -> arr.length > 1 ? arr[1] : "",
                    (v1, v2) -> v2));
    }
    
    /**
     * Deserializes string to NetworkType enum
     */
    private NetworkDetails.NetworkType deserializeNetworkType(String data) {
        // Matching is case-insensitive. Null, empty or any other text maps to UNKNOWN.
        if (data == null || data.isEmpty()) {
            return NetworkDetails.NetworkType.UNKNOWN;
        }
        
        if ("VLAN".equalsIgnoreCase(data)) {
            return NetworkDetails.NetworkType.VLAN;
        } else if ("OVERLAY".equalsIgnoreCase(data)) {
            return NetworkDetails.NetworkType.OVERLAY;
        } else {
            return NetworkDetails.NetworkType.UNKNOWN;
        }
    }
    
    /**
     * Gets detailed information of a specific image by ID
     * @param providerId The provider ID
     * @param imageId The image ID
     * @return ImageDetails if found, null otherwise
     */
    public ImageDetails getImageDetailsById(String providerId, String imageId) {
        // The read lock makes a concurrent clearProviderCache wait until this lookup has finished
        // reading the provider's entries.
        cacheLock.readLock().lock();
        try {
            // Only the first image with a matching id is returned. A null imageId matches nothing
            // because entries with a null id are skipped.
            List<ImageDetails> images = getProviderImages(providerId);
            return images.stream()
                    .filter(image -> image.getId() != null && image.getId().equals(imageId))
                    .findFirst()
                    .orElse(null);
        } finally {
            cacheLock.readLock().unlock();
        }
    }
    
    /**
     * Gets detailed information of a specific resource container by ID
     * @param providerId The provider ID
     * @param resourceContainerId The resource container ID
     * @return ResourceContainerDetails if found, null otherwise
     */
    public ResourceContainerDetails getResourceContainerDetailsById(String providerId, String resourceContainerId) {
        cacheLock.readLock().lock();
        try {
            List<ResourceContainerDetails> containers = getProviderResourceContainers(providerId);
            return containers.stream()
                    .filter(container -> container.getId() != null && container.getId().equals(resourceContainerId))
                    .findFirst()
                    .orElse(null);
        } finally {
            cacheLock.readLock().unlock();
        }
    }
    
    /**
     * Gets detailed information of a specific network by ID
     * @param providerId The provider ID
     * @param networkId The network ID
     * @return NetworkDetails if found, null otherwise
     */
    public NetworkDetails getNetworkDetailsById(String providerId, String networkId) {
        cacheLock.readLock().lock();
        try {
            List<NetworkDetails> networks = getProviderNetworks(providerId);
            return networks.stream()
                    .filter(network -> network.getId() != null && network.getId().equals(networkId))
                    .findFirst()
                    .orElse(null);
        } finally {
            cacheLock.readLock().unlock();
        }
    }
    
    /**
     * Clears all cached data for a specific provider
     * @param providerId The provider ID to clear cache for
     */
    public void clearProviderCache(String providerId) {
        // A null or empty id is rejected before the lock is taken, so nothing is removed.
        if (providerId == null || providerId.isEmpty()) {
            LOGGER.error("Cannot clear provider cache: providerId is null or empty");
            return;
        }
        
        // Lookups by id hold the read lock, so they cannot interleave with these removals.
        cacheLock.writeLock().lock();
        try {
            // Remove all tracker objects for this provider
            removeTrackerObject(imagesTracker, providerId, "images");
            // Each tracker is handled independently. A failure on one still lets the others be
            // attempted, since removeTrackerObject never throws.
            removeTrackerObject(networksTracker, providerId, "networks");
            removeTrackerObject(resourceContainersTracker, providerId, "resourceContainers");
            
            // This is logged even if one or more removals gave up.
            LOGGER.info("Cleared cache for provider: {}", providerId);
        } finally {
            cacheLock.writeLock().unlock();
        }
    }
}

/*
 * Fetches resources from a capacity provider's discovery operations and converts them into the
 * matching details model. getResources obtains the DiscoveryOperations through the provider client
 * and applies a caller-supplied function to get one Page. Each non-null item is then mapped:
 * getResourceInfo picks the details subclass from the feature, and mapToResourceInfo copies id,
 * name and description and flattens the additional data. Each result is then cast to the caller's
 * class.
 */
package com.solbevo.vdi.generic.cdf.util;

import com.solbevo.vdi.generic.ProviderLifecycleManager;
import com.solbevo.vdi.generic.model.BaseDetails;
import com.solbevo.vdi.generic.model.ComputeContainerDetails;
import com.solbevo.vdi.generic.model.ExternalComputeProfileDetails;
import com.solbevo.vdi.generic.model.ImageDetails;
import com.solbevo.vdi.generic.model.ImageSnapshotDetails;
import com.solbevo.vdi.generic.model.NetworkDetails;
import com.solbevo.vdi.generic.model.StorageDetails;
import com.solbevo.vdi.generic.model.WorkloadContainerDetails;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.api.ProviderClient;
import com.solbevo.vdi.provider.api.enums.Feature;
import com.solbevo.vdi.provider.api.model.response.ResourceInfoExtended;
import com.solbevo.vdi.provider.api.operations.DiscoveryOperations;
import com.solbevo.vdi.provider.api.query.Page;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

public class DiscoveryOperationsHelper {
    private static final Logger log = Logger.getLogger(DiscoveryOperationsHelper.class);

    /**
     * Unlike in CapabilityHelper, a missing provider client is an error here: it is logged and
     * raised as IllegalStateException instead of returning null.
     */
    private static DiscoveryOperations getDiscoveryOperations(String id) {
        ProviderClient providerClient = ProviderLifecycleManager.getOrCreateProviderClient(id);
        if (providerClient == null) {
            log.warn("Failed to get the provider client for {}", id);
            throw new IllegalStateException("Provider client is not available for " + id);
        }
        return providerClient.operations().discovery();
    }

    /**
     * Get all the catalog items
     *
     * @param resultClass - {@link BaseDetails}
     */
    public static <T extends BaseDetails, R extends ResourceInfoExtended> List<T> getResources(String id,
                                                                                               Feature feature,
                                                                                               Function<DiscoveryOperations, Page<R>> resourcePageFunction,
                                                                                               Class<T> resultClass) {
        // Only the single page the function returns is read. A null DiscoveryOperations, page or
        // item list yields an empty list, null items are skipped, and the result is unmodifiable.
        // resultClass must match the feature's details type, for example NETWORK with
        // NetworkDetails.class, or cast throws ClassCastException.
        return Optional.ofNullable(getDiscoveryOperations(id))
            .map(resourcePageFunction)
            .map(Page::getItems)
            .orElse(Collections.emptyList())
            .stream()
            .filter(Objects::nonNull)
            .map(resourceInfo -> resultClass.cast(mapToResourceInfo(feature, resourceInfo)))
            .toList();
    }

    /**
     * Additional data is flattened to plain maps and lists, so an object value holding a primitive
     * cpu of 4 becomes {cpu=4}; null additional data becomes an empty map.
     */
    private static BaseDetails mapToResourceInfo(Feature resourceType, ResourceInfoExtended resourceInfoExtended) {
        BaseDetails resourceInfo = getResourceInfo(resourceType);
        resourceInfo.setId(resourceInfoExtended.getId());
        resourceInfo.setName(resourceInfoExtended.getName());
        resourceInfo.setDescription(resourceInfoExtended.getDescription());
        resourceInfo.setAdditionalData(DiscoveryAdditionalDataMapper.flattenAdditionalData(resourceInfoExtended.getAdditionalData()));
        return resourceInfo;
    }

    /**
     * Seven features have a details class. Any other, such as VM_CONTAINER or STORAGE_POLICY,
     * throws IllegalArgumentException, which aborts the whole getResources call.
     */
    private static BaseDetails getResourceInfo(Feature feature) {
        return switch (feature) {
        case NETWORK -> new NetworkDetails();
        case STORAGE -> new StorageDetails();
        case GOLDEN_IMAGE -> new ImageDetails();
        case GOLDEN_IMAGE_SNAPSHOT -> new ImageSnapshotDetails();
        case COMPUTE_CONTAINER -> new ComputeContainerDetails();
        case COMPUTE_PROFILE -> new ExternalComputeProfileDetails();
        case WORKLOAD_CONTAINER -> new WorkloadContainerDetails();
        default -> throw new IllegalArgumentException("Unsupported resource type: " + feature);
        };
    }

}

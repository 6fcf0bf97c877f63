/*
 * Lists one kind of provider resource per public method (storage, compute and workload containers,
 * compute profiles, networks, golden images, image snapshots) by turning a filter string into a
 * ResourceQuery and handing it to DiscoveryOperationsHelper.getResources. Each call passes the
 * capacity provider's cn, a Feature, a lambda that calls the matching discovery operation, and the
 * expected element class. Any Exception from getResources is logged at debug level and rethrown as
 * ResourceListFailedException with FAILED_TO_LIST_RESOURCE. Policies are the exception: the filter
 * is parsed but nothing is listed. The class holds no state besides its logger.
 */
package com.solbevo.vdi.generic.cdf.util;

import com.solbevo.vdi.adamwrapper.objects.CapacityProvider;
import com.solbevo.vdi.exception.DesktopControllerFault;
import com.solbevo.vdi.exception.ResourceListFailedException;
import com.solbevo.vdi.generic.model.ComputeContainerDetails;
import com.solbevo.vdi.generic.model.ExternalComputeProfileDetails;
import com.solbevo.vdi.generic.model.ImageDetails;
import com.solbevo.vdi.generic.model.ImageSnapshotDetails;
import com.solbevo.vdi.generic.model.NetworkDetails;
import com.solbevo.vdi.generic.model.PolicyDetails;
import com.solbevo.vdi.generic.model.StorageDetails;
import com.solbevo.vdi.generic.model.WorkloadContainerDetails;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.api.enums.Feature;
import com.solbevo.vdi.provider.api.query.ResourceQuery;

import java.util.List;

/**
 * Helper class to provide utility methods for discovering resources. It
 * builds a resource query from the filter string and invokes the discovery
 * operations of the provider to retrieve the resources.
 */
public class DiscoveryServiceHelper {

    /**
     * Shared by all methods and used only for debug messages on failed listings.
     */
    private static final Logger log = Logger.getLogger(DiscoveryServiceHelper.class);

    /**
     * All members are static, so the private constructor keeps the class from being instantiated.
     */
    private DiscoveryServiceHelper() {
    }

    /**
     * Lists Storage Containers
     *
     * @param capacityProvider CapacityProvider
     * @param queryParams String
     * @return List
     *
     */
    public static List<StorageDetails> listStorageContainers(CapacityProvider capacityProvider, String queryParams) throws ResourceListFailedException {
        // This runs before the try, so filter errors (for example the IllegalArgumentException for
        // an OR group inside an AND group) reach the caller unwrapped, not as
        // ResourceListFailedException. A null or blank string gives a query with no filter.
        ResourceQuery resourceQuery = ResourceQueryAstNodeUtil.buildResourceQuery(queryParams);
        try {
            // resourceQuery is captured by the lambda, so it must stay effectively final. The
            // Feature and the element class must match the operation the lambda calls, here
            // STORAGE with StorageDetails.
            return DiscoveryOperationsHelper.getResources(capacityProvider.getCn(), Feature.STORAGE,
                    discoveryOperations -> discoveryOperations.listStorageContainers(resourceQuery), StorageDetails.class);
        } catch (Exception e) {
            // Logged only at debug level, so the failure may not show in normal logs; the cause
            // still travels inside the thrown exception.
            log.debug("Failed to list storage containers for provider: {}", new Object[]{capacityProvider.getCn(), e});
            // Every list method uses the same fault type, so callers can tell failures apart only
            // by the operation name in the first argument.
            throw new ResourceListFailedException("listStorageContainers", "Failed to list storage containers", DesktopControllerFault.FaultType.FAILED_TO_LIST_RESOURCE, e);
        }

    }

    /**
     * Lists Compute (Resource) Containers.
     *
     * @param capacityProvider CapacityProvider
     * @param queryParams String
     * @return List
     *
     */
    public static List<ComputeContainerDetails> listComputeContainers(CapacityProvider capacityProvider, String queryParams) throws ResourceListFailedException {
        ResourceQuery resourceQuery = ResourceQueryAstNodeUtil.buildResourceQuery(queryParams);
        try {
            // Same pattern as storage, with COMPUTE_CONTAINER paired with listComputeContainers
            // and ComputeContainerDetails.
            return DiscoveryOperationsHelper.getResources(capacityProvider.getCn(), Feature.COMPUTE_CONTAINER,
                    discoveryOperations -> discoveryOperations.listComputeContainers(resourceQuery), ComputeContainerDetails.class);
        } catch (Exception e) {
            log.debug("Failed to list resource containers for provider: {}", new Object[]{capacityProvider.getCn(), e});
            throw new ResourceListFailedException("listComputeContainers", "Failed to list compute containers", DesktopControllerFault.FaultType.FAILED_TO_LIST_RESOURCE, e);
        }
    }

    /**
     * Lists Workload Containers.
     *
     * @param capacityProvider CapacityProvider
     * @param queryParams String
     * @return List
     *
     */
    public static List<WorkloadContainerDetails> listWorkloadContainers(CapacityProvider capacityProvider, String queryParams) throws ResourceListFailedException {
        ResourceQuery resourceQuery = ResourceQueryAstNodeUtil.buildResourceQuery(queryParams);
        try {
            // WORKLOAD_CONTAINER is paired with listWorkloadContainers and
            // WorkloadContainerDetails.
            return DiscoveryOperationsHelper.getResources(capacityProvider.getCn(), Feature.WORKLOAD_CONTAINER,
                    discoveryOperations -> discoveryOperations.listWorkloadContainers(resourceQuery), WorkloadContainerDetails.class);
        } catch (Exception e) {
            log.debug("Failed to list work containers for provider: {}", new Object[]{capacityProvider.getCn(), e});
            throw new ResourceListFailedException("listWorkloadContainers", "Failed to list Workload containers", DesktopControllerFault.FaultType.FAILED_TO_LIST_RESOURCE, e);
        }
    }

    /**
     * Lists Policies. Not implemented: the query is parsed, but no policies
     * are retrieved and null is returned.
     *
     * @param capacityProvider CapacityProvider
     * @param queryParams String
     * @return null
     *
     */
    public static List<PolicyDetails> listPolicies(CapacityProvider capacityProvider, String queryParams) throws ResourceListFailedException {
        // The parsed query is discarded, but the call still rejects an unsupported filter with
        // IllegalArgumentException even though nothing is listed.
        ResourceQueryAstNodeUtil.buildResourceQuery(queryParams);
        // Callers get null rather than an empty list, so they must check for null before
        // iterating.
        return null;
    }

    /**
     * Lists External Compute Profiles.
     *
     * @param capacityProvider CapacityProvider
     * @param queryParams String
     * @return List
     *
     */
    public static List<ExternalComputeProfileDetails> listComputeProfiles(CapacityProvider capacityProvider, String queryParams) throws ResourceListFailedException {
        ResourceQuery resourceQuery = ResourceQueryAstNodeUtil.buildResourceQuery(queryParams);
        try {
            // COMPUTE_PROFILE is paired with listComputeProfiles, and the results are typed as
            // ExternalComputeProfileDetails.
            return DiscoveryOperationsHelper.getResources(capacityProvider.getCn(), Feature.COMPUTE_PROFILE,
                    discoveryOperations -> discoveryOperations.listComputeProfiles(resourceQuery), ExternalComputeProfileDetails.class);
        } catch (Exception e) {
            log.debug("Failed to list compute profiles for provider: {}", new Object[]{capacityProvider.getCn(), e});
            throw new ResourceListFailedException("listComputeProfiles", "Failed to list ComputeProfiles", DesktopControllerFault.FaultType.FAILED_TO_LIST_RESOURCE, e);
        }
    }

    /**
     * Lists Networks.
     *
     * @param capacityProvider CapacityProvider
     * @param queryParams String
     * @return List
     *
     */
    public static List<NetworkDetails> listNetworks(CapacityProvider capacityProvider, String queryParams) throws ResourceListFailedException {
        ResourceQuery resourceQuery = ResourceQueryAstNodeUtil.buildResourceQuery(queryParams);
        try {
            // NETWORK is paired with listNetworks and NetworkDetails.
            return DiscoveryOperationsHelper.getResources(capacityProvider.getCn(), Feature.NETWORK,
                    discoveryOperations -> discoveryOperations.listNetworks(resourceQuery), NetworkDetails.class);
        } catch (Exception e) {
            log.debug("Failed to list networks for provider: {}", new Object[]{capacityProvider.getCn(), e});
            throw new ResourceListFailedException("listNetworks", "Failed to list networks", DesktopControllerFault.FaultType.FAILED_TO_LIST_RESOURCE, e);
        }
    }

    /**
     * Lists Images.
     *
     * @param capacityProvider CapacityProvider
     * @param queryParams String
     * @return List
     *
     */
    public static List<ImageDetails> listImages(CapacityProvider capacityProvider, String queryParams) throws ResourceListFailedException {
        ResourceQuery resourceQuery = ResourceQueryAstNodeUtil.buildResourceQuery(queryParams);
        try {
            // Images are discovered through the GOLDEN_IMAGE feature and the listGoldenImages
            // operation, not an operation named after this method.
            return DiscoveryOperationsHelper.getResources(capacityProvider.getCn(), Feature.GOLDEN_IMAGE,
                    discoveryOperations -> discoveryOperations.listGoldenImages(resourceQuery), ImageDetails.class);
        } catch (Exception e) {
            log.debug("Failed to list images for provider: {}", new Object[]{capacityProvider.getCn(), e});
            throw new ResourceListFailedException("listImages", "Failed to list images", DesktopControllerFault.FaultType.FAILED_TO_LIST_RESOURCE, e);
        }
    }

    /**
     * Lists Image Snapshots.
     *
     * @param capacityProvider CapacityProvider
     * @param queryParams String
     * @return List
     *
     */
    public static List<ImageSnapshotDetails> listImageSnapshots(CapacityProvider capacityProvider, String queryParams) throws ResourceListFailedException {
        ResourceQuery resourceQuery = ResourceQueryAstNodeUtil.buildResourceQuery(queryParams);
        try {
            // GOLDEN_IMAGE_SNAPSHOT is paired with listImageSnapshots and ImageSnapshotDetails.
            return DiscoveryOperationsHelper.getResources(capacityProvider.getCn(), Feature.GOLDEN_IMAGE_SNAPSHOT, discoveryOperations -> discoveryOperations.listImageSnapshots(resourceQuery), ImageSnapshotDetails.class);
        } catch (Exception e) {
            log.debug("Failed to list image snapshots for provider: {}", new Object[]{capacityProvider.getCn(), e});
            // The operation name matches the method name, as in the other list methods.
            throw new ResourceListFailedException("listImageSnapshots", "Failed to list Snapshots", DesktopControllerFault.FaultType.FAILED_TO_LIST_RESOURCE, e);
        }
    }
}

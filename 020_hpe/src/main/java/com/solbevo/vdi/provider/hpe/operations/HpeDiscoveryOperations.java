/*
 * Implements provider discovery for HPE by turning ResourceQuery requests into paged REST calls
 * and mapping the results into provider-neutral info types. Most list methods read filter values
 * and paging from the query through HpeDiscoveryHelper. They then pass a lambda that calls one
 * service, plus a translator, to fetchAndMapApiResources. That method runs the call, maps each
 * item and wraps the list with the server's total in a Page, turning any HpeException into an
 * OPERATION_FAILED ProviderException. Policies come from the KVM provision type instead, and image
 * snapshots are rejected as unsupported.
 */
package com.solbevo.vdi.provider.hpe.operations;

import static com.solbevo.vdi.provider.hpe.helper.HpeDiscoveryHelper.extractPageSize;
import static com.solbevo.vdi.provider.hpe.helper.HpeDiscoveryHelper.fetchClusterIdFromQuery;
import static com.solbevo.vdi.provider.hpe.helper.HpeDiscoveryHelper.fetchZoneIdFromQuery;
import static com.solbevo.vdi.provider.hpe.helper.HpeDiscoveryHelper.fetchZoneTypeFromQuery;

import com.solbevo.vdi.provider.api.enums.ProviderType;
import com.solbevo.vdi.provider.api.exception.ProviderErrorType;
import com.solbevo.vdi.provider.api.exception.ProviderException;
import com.solbevo.vdi.provider.api.model.response.ComputeContainerInfo;
import com.solbevo.vdi.provider.api.model.response.ComputeProfileInfo;
import com.solbevo.vdi.provider.api.model.response.GoldenImageInfo;
import com.solbevo.vdi.provider.api.model.response.ImageSnapshotInfo;
import com.solbevo.vdi.provider.api.model.response.NetworkInfo;
import com.solbevo.vdi.provider.api.model.response.PolicyInfo;
import com.solbevo.vdi.provider.api.model.response.ProviderResourceInfo;
import com.solbevo.vdi.provider.api.model.response.StorageContainerInfo;
import com.solbevo.vdi.provider.api.model.response.VmInfo;
import com.solbevo.vdi.provider.api.model.response.WorkloadContainerInfo;
import com.solbevo.vdi.provider.api.operations.DiscoveryOperations;
import com.solbevo.vdi.provider.api.query.Page;
import com.solbevo.vdi.provider.api.query.ResourceQuery;
import com.solbevo.vdi.provider.common.http.HttpClientConfig;
import com.solbevo.vdi.provider.hpe.config.HpeConfigHolder;
import com.solbevo.vdi.provider.hpe.exception.HpeException;
import com.solbevo.vdi.provider.hpe.helper.HpeDiscoveryHelper;
import com.solbevo.vdi.provider.hpe.model.HpePagedModel;
import com.solbevo.vdi.provider.hpe.model.HpeProvisionTypeInfo;
import com.solbevo.vdi.provider.hpe.model.HpeResponse;
import com.solbevo.vdi.provider.hpe.service.HpeClusterService;
import com.solbevo.vdi.provider.hpe.service.HpeInstanceService;
import com.solbevo.vdi.provider.hpe.service.HpeNetworkService;
import com.solbevo.vdi.provider.hpe.service.HpeProvisionTypeService;
import com.solbevo.vdi.provider.hpe.service.HpeServicePlanService;
import com.solbevo.vdi.provider.hpe.service.HpeVirtualImageService;
import com.solbevo.vdi.provider.hpe.service.HpeZoneService;

import java.util.List;
import java.util.function.Function;

import okhttp3.OkHttpClient;

import org.apache.commons.lang3.tuple.Pair;

/**
 * java:S1192 is the Sonar rule that flags duplicated string literals.
 */
@SuppressWarnings("java:S1192")
public class HpeDiscoveryOperations implements DiscoveryOperations {
    /**
     * Supplies the provider UUID, which is used to read this provider's filters from a query and
     * is attached to every ProviderException thrown here.
     */
    private final HpeConfigHolder configHolder;
    private final HpeClusterService clusterService;
    private final HpeInstanceService instanceService;
    private final HpeNetworkService networkService;
    private final HpeProvisionTypeService provisionTypeService;
    private final HpeServicePlanService servicePlanService;
    private final HpeVirtualImageService virtualImageService;
    private final HpeZoneService zoneService;

    /**
     * Builds every service over the same OkHttpClient and HttpClientConfig, so all discovery calls
     * share the given client and its settings.
     */
    public HpeDiscoveryOperations(HpeConfigHolder configHolder, OkHttpClient httpClient, HttpClientConfig clientConfig) {
        this.configHolder = configHolder;
        this.clusterService = new HpeClusterService(httpClient, clientConfig);
        this.instanceService = new HpeInstanceService(httpClient, clientConfig);
        this.networkService = new HpeNetworkService(httpClient, clientConfig);
        this.provisionTypeService = new HpeProvisionTypeService(httpClient, clientConfig);
        this.servicePlanService = new HpeServicePlanService(httpClient, clientConfig);
        this.virtualImageService = new HpeVirtualImageService(httpClient, clientConfig);
        this.zoneService = new HpeZoneService(httpClient, clientConfig);
    }

    /**
     * Package-private constructor that lets code in this package supply prebuilt services, for
     * example mocks. Note that zoneService comes before virtualImageService in the parameters,
     * unlike the field order.
     */
    HpeDiscoveryOperations(HpeConfigHolder configHolder,
            HpeClusterService clusterService,
            HpeInstanceService instanceService,
            HpeNetworkService networkService,
            HpeProvisionTypeService provisionTypeService,
            HpeServicePlanService servicePlanService,
            HpeZoneService zoneService, 
            HpeVirtualImageService virtualImageService) {
        this.configHolder = configHolder;
        this.clusterService = clusterService;
        this.instanceService = instanceService;
        this.networkService = networkService;
        this.provisionTypeService = provisionTypeService;
        this.servicePlanService = servicePlanService;
        this.virtualImageService = virtualImageService;
        this.zoneService = zoneService;
    }

    @Override
    public Page<WorkloadContainerInfo> listWorkloadContainers(ResourceQuery query) {
        // When the query carries no zone type for this provider, the zone type falls back to
        // standard.
        var zoneType = fetchZoneTypeFromQuery(query, configHolder.getProviderUuid()).orElse("standard");
        // The pair's left and right values are passed in that order to each service list call in
        // this class.
        Pair<Integer, Integer> pageSize = extractPageSize(query);

        return fetchAndMapApiResources(
                () -> zoneService.listZones(zoneType, pageSize.getLeft(), pageSize.getRight()),
                HpeDiscoveryHelper::toWorkloadContainerInfo,
                "workload containers");
    }

    @Override
    public Page<ComputeContainerInfo> listComputeContainers(ResourceQuery query) {
        String zoneId = fetchZoneIdFromQuery(query, configHolder.getProviderUuid());
        Pair<Integer, Integer> pageSize = extractPageSize(query);

        // The zone id is a String here, and Integer.valueOf inside the lambda throws
        // NumberFormatException for a null or non-numeric value. That exception is not an
        // HpeException, so it leaves fetchAndMapApiResources unwrapped.
        return fetchAndMapApiResources(
                () -> clusterService.listClusters(Integer.valueOf(zoneId), pageSize.getLeft(), pageSize.getRight()),
                HpeDiscoveryHelper::toComputeContainerInfo,
                "compute containers");
    }

    @Override
    public Page<NetworkInfo> listNetworks(ResourceQuery query) {
        // Unlike listComputeContainers, the network service takes the zone id as the raw String,
        // with no numeric conversion.
        String zoneId = fetchZoneIdFromQuery(query, configHolder.getProviderUuid());
        Pair<Integer, Integer> pageSize = extractPageSize(query);

        return fetchAndMapApiResources(
                () -> networkService.listNetworks(zoneId, pageSize.getLeft(), pageSize.getRight()),
                HpeDiscoveryHelper::toNetworkInfo,
                "networks");
    }

    @Override
    public Page<StorageContainerInfo> listStorageContainers(ResourceQuery query) {
        // Datastores are listed per cluster, so the scope here comes from the cluster filter
        // rather than the zone.
        String clusterId = fetchClusterIdFromQuery(query, configHolder.getProviderUuid());
        Pair<Integer, Integer> pageSize = extractPageSize(query);

        return fetchAndMapApiResources(
                () -> clusterService.listClusterDatastores(clusterId, pageSize.getLeft(), pageSize.getRight()),
                HpeDiscoveryHelper::toStorageContainerInfo,
                "storage containers");
    }
    
    @Override
    public Page<ComputeProfileInfo> listComputeProfiles(ResourceQuery query) {
        Pair<Integer, Integer> pageSize = extractPageSize(query);

        // The KVM provision type is resolved inside the supplier, so if that lookup throws
        // HpeException it is reported as a compute profiles failure, the same as the plan listing
        // itself.
        return fetchAndMapApiResources(
                () -> servicePlanService.listServicePlans(provisionTypeService.getProvisionTypeForKvm(), pageSize.getLeft(), pageSize.getRight()),
                HpeDiscoveryHelper::toComputeProfileInfo,
                "compute profiles");
    }

    @Override
    public Page<VmInfo> listVMs(ResourceQuery query) {
        // Only paging is read from the query, and the instance service is asked for its detailed
        // listing.
        Pair<Integer, Integer> pageSize = extractPageSize(query);

        return fetchAndMapApiResources(
                () -> instanceService.listInstancesWithDetails(pageSize.getLeft(), pageSize.getRight()),
                HpeDiscoveryHelper::toVmInfo,
                "VMs");
    }

    @Override
    public Page<GoldenImageInfo> listGoldenImages(ResourceQuery query) {
        Pair<Integer, Integer> pageSize = extractPageSize(query);

        // Virtual images are exposed as golden images, and only paging is read from the query.
        return fetchAndMapApiResources(
                () -> virtualImageService.listVirtualImages(pageSize.getLeft(), pageSize.getRight()),
                HpeDiscoveryHelper::toGoldenImageInfo,
                "golden images");
    }

    @Override
    public Page<ImageSnapshotInfo> listImageSnapshots(ResourceQuery query) {
        // Always throws, so callers get OPERATION_NOT_SUPPORTED rather than an empty page.
        throw new ProviderException(ProviderErrorType.OPERATION_NOT_SUPPORTED, ProviderType.HPE_VME, configHolder.getProviderUuid(),
                "Discovery of Image Snapshots is not supported by HPE provider");
    }

    @Override
    public Page<PolicyInfo> listPolicies(ResourceQuery query) {
        try {
            // Policies are derived from the KVM provision type's details rather than from a paged
            // endpoint, so the query and its paging are ignored.
            HpeProvisionTypeInfo typeInfo = provisionTypeService.getKvmProvisionInfo();
            List<PolicyInfo> policies = HpeDiscoveryHelper.toPolicyInfoList(typeInfo);
            // totalElements equals the list size because the whole set is returned in one page.
            return Page.<PolicyInfo>builder()
                    .totalElements(policies.size())
                    .items(policies)
                    .build();
        } catch (HpeException e) {
            // Only HpeException is converted here. Other runtime exceptions from the lookup or the
            // helper pass through unchanged.
            throw new ProviderException(ProviderErrorType.OPERATION_FAILED, ProviderType.HPE_VME, configHolder.getProviderUuid(),
                    "Failed to retrieve storage policies: " + e.getMessage(), e);
        }
    }

    
    /**
     * The total is the count the server reports for the whole result set, not the size of this
     * page, so a page of 25 items may carry a total of 120.
     */
    private static <T extends HpePagedModel<?>> Integer getTotal(HpeResponse<T> response) {
        return response.getBody().getMeta().getTotal();
    }

    /**
     * Shared core of the paged list methods. S is the paged response type, U its raw item type and
     * T the provider-neutral info type the translator produces.
     */
    private <T extends ProviderResourceInfo, S extends HpePagedModel<U>, U> Page<T> fetchAndMapApiResources(
            Supplier<HpeResponse<S>> apiCallSupplier, 
            Function<U, T> modelTranslator, 
            String resourceType) {
        try {
            // The supplier is invoked inside the try, so any HpeException thrown by the service
            // call is caught and converted below.
            HpeResponse<S> response = apiCallSupplier.get();
            List<U> items = response.getBody().getItems();
            // Items keep the server's order and are translated one to one, so the page holds
            // exactly as many entries as the response did.
            List<T> resourceInfos = items.stream()
                    .map(modelTranslator)
                    .toList();

            // Pairs this page's items with the overall total, so callers can tell whether more
            // pages remain.
            return Page.<T>builder()
                    .totalElements(getTotal(response))
                    .items(resourceInfos)
                    .build();

        } catch (HpeException e) {
            // The resource type label makes the message specific: for the networks call the text
            // starts with Failed to retrieve networks: followed by the HpeException message. The
            // original exception is kept as the cause.
            throw new ProviderException(ProviderErrorType.OPERATION_FAILED, ProviderType.HPE_VME, configHolder.getProviderUuid(),
                    "Failed to retrieve " + resourceType + ": " + e.getMessage(), e);
        }
    }


    /**
     * Local variant of Supplier whose get may throw the checked HpeException, which
     * java.util.function.Supplier can't declare. This is what lets the service calls be passed as
     * lambdas.
     */
    @FunctionalInterface
    interface Supplier<T> {
        T get() throws HpeException;
    }
}

/*
 * Lists Hyper-V resources for the provider discovery API. For networks, storage containers, golden
 * images and compute containers, each method builds a PowerShell script from the query, and the
 * shared helper has the resource fetcher run it and turn each result into a DTO with a
 * HypervResourceParser method. The helper then passes the whole list to the paginator, which cuts
 * out the page the query asks for. The other five list methods throw a ProviderException of type
 * OPERATION_NOT_SUPPORTED. The fetcher and paginator are built once in the constructor and reused
 * by every call.
 */
package com.solbevo.vdi.provider.hyperv.operations;

import com.google.gson.JsonObject;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.api.ProviderDescriptor;
import com.solbevo.vdi.provider.api.exception.ProviderErrorType;
import com.solbevo.vdi.provider.api.exception.ProviderException;
import com.solbevo.vdi.provider.api.model.response.ComputeContainerInfo;
import com.solbevo.vdi.provider.api.model.response.ComputeProfileInfo;
import com.solbevo.vdi.provider.api.model.response.GoldenImageInfo;
import com.solbevo.vdi.provider.api.model.response.ImageSnapshotInfo;
import com.solbevo.vdi.provider.api.model.response.NetworkInfo;
import com.solbevo.vdi.provider.api.model.response.PolicyInfo;
import com.solbevo.vdi.provider.api.model.response.StorageContainerInfo;
import com.solbevo.vdi.provider.api.model.response.VmInfo;
import com.solbevo.vdi.provider.api.model.response.WorkloadContainerInfo;
import com.solbevo.vdi.provider.api.operations.DiscoveryOperations;
import com.solbevo.vdi.provider.api.query.Page;
import com.solbevo.vdi.provider.api.query.ResourceQuery;
import com.solbevo.vdi.provider.hyperv.HypervProviderDescriptor;
import com.solbevo.vdi.provider.hyperv.common.HypervDiscoveryScripts;
import com.solbevo.vdi.provider.hyperv.operations.parser.HypervResourceParser;
import com.solbevo.vdi.provider.hyperv.operations.util.QueryParams;
import com.solbevo.vdi.provider.hyperv.operations.util.ResourceFetcher;
import com.solbevo.vdi.provider.hyperv.operations.util.ResourcePaginator;
import com.solbevo.vdi.provider.hyperv.powershell.impl.HVExecutors;

import java.util.List;
import java.util.function.Function;

/**
 * Hyper-V implementation of discovery operations.
 */
public class HypervDiscoveryOperations implements DiscoveryOperations {

    private static final Logger log = Logger.getLogger(HypervDiscoveryOperations.class);
    /**
     * Used here only to supply the provider type inside the OPERATION_NOT_SUPPORTED exceptions.
     */
    private final ProviderDescriptor descriptor = new HypervProviderDescriptor();
    private final ResourceFetcher resourceFetcher;
    private final ResourcePaginator paginator;

    public HypervDiscoveryOperations(HVExecutors hvExecutors) {
        // Rejects a null executor before it is handed to the fetcher, so a bad setup fails here
        // with a plain message.
        if (hvExecutors == null) {
            throw new IllegalArgumentException("HVExecutors cannot be null");
        }
        this.resourceFetcher = new ResourceFetcher(hvExecutors);
        this.paginator = new ResourcePaginator();
                log.info("HypervDiscoveryOperations initialized successfully.");
    }

    @Override
    public Page<NetworkInfo> listNetworks(ResourceQuery query) {
        log.info("Listing networks with query: {}", query);

        // Only the cluster id from these params shapes the script. The raw query is still passed
        // on below and drives pagination.
        QueryParams params = QueryParams.forNetworks(query);
        log.debug("Extracted query params for networks: {}", params);

        // The first "networks" is the key the fetcher reads from the script's JSON output. The
        // last one is the label used in log lines and passed to the fetcher.
        return fetchAndPaginateResources(
                HypervDiscoveryScripts.getVmNetworksScript(params.getClusterId()),
                "networks",
                HypervResourceParser::parseNetworkInfo,
                query,
                "networks"
        );
    }

    @Override
    public Page<StorageContainerInfo> listStorageContainers(ResourceQuery query) {
        log.info("Listing storage containers with query: {}", query);

        QueryParams params = QueryParams.forStorageContainers(query);
        log.debug("Extracted query params for storage containers: {}", params);

        // The JSON key "volumes" differs from the label "storage containers", so the key must
        // match what the volumes script emits, not the resource name.
        return fetchAndPaginateResources(
                HypervDiscoveryScripts.getStorageVolumesScript(params.getClusterId()),
                "volumes",
                HypervResourceParser::parseStorageContainerInfo,
                query,
                "storage containers"
        );
    }

    @Override
    public Page<VmInfo> listVMs(ResourceQuery query) {
        log.info("Listing VMs with query: {} - NOT YET IMPLEMENTED", query);
        // Always throws, so callers get a typed provider error instead of an empty page.
        throw new ProviderException(
                ProviderErrorType.OPERATION_NOT_SUPPORTED,
                descriptor.getProviderType(),
                "",
                "listVMs is not yet implemented for Hyper-V provider"
        );
    }

    @Override
    public Page<GoldenImageInfo> listGoldenImages(ResourceQuery query) {
        log.info("Listing golden images with query: {}", query);

        QueryParams params = QueryParams.forGoldenImages(query);
        log.debug("Extracted query params for golden images: {}", params);

        // Golden images are filtered by VM tag and label inside the script and are not scoped by
        // cluster.
        String script = HypervDiscoveryScripts.getVmTemplatesScript(
                params.getVmTag(),
                params.getFilterByLabel()
        );

        return fetchAndPaginateResources(
                script,
                "templates",
                HypervResourceParser::parseGoldenImageInfo,
                query,
                "golden images"
        );
    }

    @Override
    public Page<WorkloadContainerInfo> listWorkloadContainers(ResourceQuery query) {
        log.info("Listing workload containers with query: {} - NOT SUPPORTED", query);
        throw new ProviderException(
                ProviderErrorType.OPERATION_NOT_SUPPORTED,
                descriptor.getProviderType(),
                "",
                "listWorkloadContainers is not supported for Hyper-V provider"
        );
    }

    @Override
    public Page<ComputeContainerInfo> listComputeContainers(ResourceQuery query) {
        log.info("Listing compute containers with query: {}", query);

        // No QueryParams are extracted and the script takes no arguments, so the query affects
        // only pagination.
        return fetchAndPaginateResources(
                HypervDiscoveryScripts.getResourceContainersScript(),
                "resources",
                HypervResourceParser::parseComputeContainerInfo,
                query,
                "compute containers"
        );
    }

    @Override
    public Page<ImageSnapshotInfo> listImageSnapshots(ResourceQuery query) {
        log.info("Listing image snapshots with query: {} - NOT SUPPORTED", query);
        throw new ProviderException(
                ProviderErrorType.OPERATION_NOT_SUPPORTED,
                descriptor.getProviderType(),
                "",
                "listImageSnapshots is not supported for Hyper-V provider"
        );
    }

    @Override
    public Page<PolicyInfo> listPolicies(ResourceQuery query) {
        log.info("Listing policies with query: {} - NOT SUPPORTED", query);
        throw new ProviderException(
                ProviderErrorType.OPERATION_NOT_SUPPORTED,
                descriptor.getProviderType(),
                "",
                "listPolicies is not supported for Hyper-V provider"
        );
    }

    @Override
    public Page<ComputeProfileInfo> listComputeProfiles(ResourceQuery query) {
        log.info("Listing compute profiles with query: {} - NOT SUPPORTED", query);
        throw new ProviderException(
                ProviderErrorType.OPERATION_NOT_SUPPORTED,
                descriptor.getProviderType(),
                "",
                "listComputeProfiles is not supported for Hyper-V provider"
        );
    }

    /**
     * Fetches, parses, and paginates resources.
     */
    private <T> Page<T> fetchAndPaginateResources(
            String script,
            String jsonKey,
            Function<JsonObject, T> parser,
            ResourceQuery query,
            String resourceType) {

        log.debug("Fetching {} resources via PowerShell script", resourceType);

        // Hands over the script, the JSON key that holds the results, the per-object parser and
        // the label. The size log below expects a non-null list back.
        List<T> resources = resourceFetcher.fetchResources(script, jsonKey, parser, resourceType);

        log.info("Successfully fetched {} {} resources", resources.size(), resourceType);

        // Paging runs in memory on the full list. Each call therefore reruns the script and parses
        // every resource, whichever page is asked for.
        return paginator.paginate(resources, query);
    }

}

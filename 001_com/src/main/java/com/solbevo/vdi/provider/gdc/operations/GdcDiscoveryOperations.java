package com.solbevo.vdi.provider.gdc.operations;

import com.solbevo.vdi.provider.api.enums.ProviderType;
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
import com.solbevo.vdi.provider.gdc.config.GdcConnectionConfig;
import com.solbevo.vdi.provider.gdc.exception.GdcException;
import com.solbevo.vdi.provider.gdc.model.GdcVirtualMachineType;
import com.solbevo.vdi.provider.gdc.service.GdcProjectService;
import com.solbevo.vdi.provider.gdc.service.GdcVirtualMachineImageService;
import com.solbevo.vdi.provider.gdc.service.GdcVirtualMachineService;
import com.solbevo.vdi.provider.gdc.service.GdcVirtualMachineTypeService;
import com.solbevo.vdi.provider.gdc.util.GdcDiscoveryHelper;
import com.solbevo.vdi.provider.gdc.util.GdcRequestValidator;

import java.util.List;
import java.util.function.Function;

/**
 * GDC discovery operations backed by current provider and client helper
 * services.
 *
 */
public final class GdcDiscoveryOperations implements DiscoveryOperations {

    /**
     * Functional supplier for list calls that can raise GDC exceptions.
     *
     * @param <T> list item type
     */
    @FunctionalInterface
    private interface GdcListSupplier<T> {

        /**
         * Unlike java.util.function.Supplier, this may throw the checked GdcException, which
         * listAndPaginate converts.
         */
        List<T> get() throws GdcException;
    }

    private final GdcConnectionConfig connectionConfig;
    private final GdcProjectService projectService;
    private final GdcVirtualMachineTypeService virtualMachineTypeService;
    private final GdcVirtualMachineImageService virtualMachineImageService;
    private final GdcVirtualMachineService virtualMachineService;

    /**
     * Creates a GDC discovery operations handler.
     *
     * @param connectionConfig provider connection settings
     * @param projectService project discovery service
     * @param virtualMachineTypeService compute profile discovery service
     * @param virtualMachineImageService golden image discovery service
     * @param virtualMachineService virtual machine discovery service
     */
    public GdcDiscoveryOperations(
            GdcConnectionConfig connectionConfig,
            GdcProjectService projectService,
            GdcVirtualMachineTypeService virtualMachineTypeService,
            GdcVirtualMachineImageService virtualMachineImageService,
            GdcVirtualMachineService virtualMachineService) {

        this.connectionConfig = connectionConfig;
        this.projectService = projectService;
        this.virtualMachineTypeService = virtualMachineTypeService;
        this.virtualMachineImageService = virtualMachineImageService;
        this.virtualMachineService = virtualMachineService;
    }

    @Override
    public Page<WorkloadContainerInfo> listWorkloadContainers(ResourceQuery query) {
        // Lists every project; no namespace is read from the query here, unlike listVMs and
        // listGoldenImages.
        return listAndPaginate(
                query,
                "Failed to retrieve project views",
                () -> projectService.listProjects().getItems(),
                GdcDiscoveryHelper::toProjectInfo);
    }

    @Override
    public Page<ComputeContainerInfo> listComputeContainers(ResourceQuery query) {
        // Fails at once with OPERATION_NOT_SUPPORTED rather than returning an empty page.
        throw unsupportedOperation("listComputeContainers");
    }

    @Override
    public Page<NetworkInfo> listNetworks(ResourceQuery query) {
        throw unsupportedOperation("listNetworks");
    }

    @Override
    public Page<StorageContainerInfo> listStorageContainers(ResourceQuery query) {
        throw unsupportedOperation("listStorageContainers");
    }

    @Override
    public Page<ComputeProfileInfo> listComputeProfiles(ResourceQuery query) {
        // Filtering runs before pagination, so pages are cut from supported types only.
        return listAndPaginate(
                query,
                "Failed to retrieve virtual machine types",
                () -> virtualMachineTypeService.listVirtualMachineTypes().getItems().stream()
                // Hide machine types that are not supported by the current GDC cluster.
                .filter(GdcVirtualMachineType::isSupported)
                .toList(),
                GdcDiscoveryHelper::toVirtualMachineTypeInfo);
    }

    @Override
    public Page<VmInfo> listVMs(ResourceQuery query) {
        // Resolved before the try in listAndPaginate, so any exception from it propagates without
        // the GdcException wrapping.
        String namespace = GdcRequestValidator.extractNamespaceFromQuery(query, connectionConfig.getProviderUuid());
        return listAndPaginate(
                query,
                "Failed to retrieve virtual machines",
                () -> virtualMachineService.listVirtualMachines(namespace).getItems(),
                GdcDiscoveryHelper::toVirtualMachineInfo);
    }

    @Override
    public Page<GoldenImageInfo> listGoldenImages(ResourceQuery query) {
        // Same namespace handling as listVMs.
        String namespace = GdcRequestValidator.extractNamespaceFromQuery(query, connectionConfig.getProviderUuid());
        return listAndPaginate(
                query,
                "Failed to retrieve virtual machine images",
                () -> virtualMachineImageService.listVirtualMachineImages(namespace).getItems(),
                GdcDiscoveryHelper::toVirtualMachineImageInfo);
    }

    @Override
    public Page<ImageSnapshotInfo> listImageSnapshots(ResourceQuery query) {
        throw unsupportedOperation("listImageSnapshots");
    }

    @Override
    public Page<PolicyInfo> listPolicies(ResourceQuery query) {
        throw unsupportedOperation("listPolicies");
    }

    /**
     * Creates the provider exception used by unsupported GDC discovery APIs.
     *
     * @param operationName unsupported operation name
     * @return provider exception describing the unsupported operation
     */
    private ProviderException unsupportedOperation(String operationName) {
        // Returned rather than thrown, so callers write "throw unsupportedOperation(...)" and the
        // method visibly ends there.
        return new ProviderException(
                ProviderErrorType.OPERATION_NOT_SUPPORTED,
                ProviderType.GDC,
                connectionConfig.getProviderUuid(),
                operationName + " is not supported");
    }

    /**
     * Executes the GDC list operation, wraps shared GDC failures, and returns one
     * page of provider resource info.
     *
     * @param query discovery query including routing and pagination information
     * @param errorContext operation-specific context used in wrapped errors
     * @param listSupplier supplier for GDC client list items
     * @param mapper mapper from GDC resource model to provider response model
     * @param <S> GDC resource type
     * @param <T> provider resource info type
     * @return one page of provider resource information
     */
    private <S, T> Page<T> listAndPaginate(
            ResourceQuery query,
            String errorContext,
            GdcListSupplier<S> listSupplier,
            Function<S, T> mapper) {

        try {
            // The full list is fetched and mapped before paging, so the work grows with the total
            // resource count, not the page size.
            List<T> resourceInfos = listSupplier.get().stream()
                    .map(mapper)
                    .toList();

            return GdcDiscoveryHelper.paginate(resourceInfos, query);
        } catch (GdcException ex) {
            // Only GdcException is wrapped; runtime exceptions from the mapper or paginate
            // propagate as thrown. For example, the context "Failed to retrieve virtual machines"
            // with the cause "forbidden" gives "Failed to retrieve virtual machines: forbidden".
            throw GdcException.toProviderException(
                    connectionConfig.getProviderUuid(),
                    errorContext + ": " + ex.getMessage(),
                    ex);
        }
    }
}

/*
 * Adapts the clone-prep provider interface to a provider SDK client taken from the shared
 * registry. Requests are built with RequestBuilder, and SDK results are converted back with
 * ResponseBuilder. The constructor resolves or creates the client, then caches its VM, discovery
 * and provider operation groups, failing fast if any is missing. Most mutating calls submit an SDK
 * request, register the caller's callback and an operation-specific timeout with CallbackHelper,
 * attach a handler that forwards the outcome by operation id, and return that id at once. listVMs
 * pages through discovery results synchronously, and getVMInfo blocks on its handle through
 * waitForCompletion.
 */
package com.solbevo.daas.cloneprep.providersubsystem.generic;

import com.solbevo.daas.cloneprep.action.cpe.CpeAction;
import com.solbevo.daas.cloneprep.common.CPAssertException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.util.CpeUtil;
import com.solbevo.daas.cloneprep.model.cpe.ClonePowerSpec;
import com.solbevo.daas.cloneprep.model.cpe.ImageType;
import com.solbevo.daas.cloneprep.model.cpe.ProviderConfig;
import com.solbevo.daas.cloneprep.model.cpe.TemplateVmSpec;
import com.solbevo.daas.cloneprep.model.cpe.VmInfo;
import com.solbevo.daas.cloneprep.model.cpe.VmInfoSpec;
import com.solbevo.daas.cloneprep.model.cpe.VmResourceInfo;
import com.solbevo.daas.cloneprep.providersubsystem.IProviderCapabilities;
import com.solbevo.daas.cloneprep.providersubsystem.IProviderSubsystem;
import com.solbevo.daas.cloneprep.providersubsystem.ProviderException;
import com.solbevo.daas.cloneprep.rest.server.ServerMain;
import com.solbevo.daas.cloneprep.service.CloneDeleteSpec;
import com.solbevo.daas.cloneprep.service.CloneDiskType;
import com.solbevo.daas.cloneprep.service.CloneProvisioningSpec;
import com.solbevo.daas.cloneprep.service.SingleCloneCreationSpec;
import com.solbevo.daas.cloneprep.service.TemplateSpec;
import com.solbevo.vdi.provider.api.ProviderClient;
import com.solbevo.vdi.provider.api.config.ProviderSettings;
import com.solbevo.vdi.provider.api.model.request.CloneVmRequest;
import com.solbevo.vdi.provider.api.model.request.CreateContainerRequest;
import com.solbevo.vdi.provider.api.model.request.CreateTemplateRequest;
import com.solbevo.vdi.provider.api.model.request.CreateVmSnapshotRequest;
import com.solbevo.vdi.provider.api.model.request.DeleteContainerRequest;
import com.solbevo.vdi.provider.api.model.request.DeleteTemplateRequest;
import com.solbevo.vdi.provider.api.model.request.DeleteVmRequest;
import com.solbevo.vdi.provider.api.model.request.DeleteVmSnapshotRequest;
import com.solbevo.vdi.provider.api.model.request.GetVmRequest;
import com.solbevo.vdi.provider.api.model.request.RevertVmSnapshotRequest;
import com.solbevo.vdi.provider.api.model.request.UpdateVmRequest;
import com.solbevo.vdi.provider.api.model.request.VmPowerRequest;
import com.solbevo.vdi.provider.api.model.response.CreateResourcesResponse;
import com.solbevo.vdi.provider.api.model.response.CreateVmResourceResponse;
import com.solbevo.vdi.provider.api.model.response.GetVmResponse;
import com.solbevo.vdi.provider.api.model.response.ItemOutcome;
import com.solbevo.vdi.provider.api.model.response.OperationHandle;
import com.solbevo.vdi.provider.api.model.response.OperationOutcome;
import com.solbevo.vdi.provider.api.model.response.OperationStatus;
import com.solbevo.vdi.provider.api.model.response.ProviderOpsResponse;
import com.solbevo.vdi.provider.api.model.response.VmOpsResponse;
import com.solbevo.vdi.provider.api.operations.DiscoveryOperations;
import com.solbevo.vdi.provider.api.operations.ProviderOperations;
import com.solbevo.vdi.provider.api.operations.VmOperations;
import com.solbevo.vdi.provider.api.query.Operator;
import com.solbevo.vdi.provider.api.query.Page;
import com.solbevo.vdi.provider.api.query.ResourceQuery;
import com.solbevo.vdi.provider.api.registry.ProviderRegistry;

import java.util.ArrayList;
import java.util.List;

/**
 * Generic provider subsystem implementation that delegates to the SDK ProviderClient
 * through the ProviderRegistry for all operations.
 * This implementation uses asynchronous operations with completion handlers.
 */
public class GenericProviderSubsystem implements IProviderSubsystem {
    private static final CPLogger log = new CPLogger(GenericProviderSubsystem.class);

    private final String providerUrlEndpoint;
    /**
     * Either a client the registry already held under the connection's UUID, or one created from
     * the connection spec; isSelfManagedClient records which of the two it is.
     */
    private final ProviderClient client;
    private final IProviderCapabilities capability;
    private final DiscoveryOperations discoveryOps;
    private final ProviderOperations providerOps;
    private final VmOperations vmOps;
    /**
     * Shared by every asynchronous call: each one registers its callback here against its handle,
     * and completion is routed back through it by operation id.
     */
    private final CallbackHelper callbackHelper;
    /**
     * Timeout values per operation, derived from the client's capabilities and passed in when each
     * callback is registered.
     */
    private final GenericProviderTimeouts providerTimeouts;
    /**
     * True only when initializeClient had to create the client, and shutdown reads it to decide
     * whether this instance may close the client. Field initializers run before the constructor
     * body, so a true set during construction is kept.
     */
    private boolean isSelfManagedClient = false;

    /**
     * Prefers a client the registry already holds for the connection UUID. On a miss it builds
     * ProviderSettings from the spec, asks the registry to get or create a client, and marks it as
     * self-managed. A null registry or a client that is still null ends construction with
     * CPAssertException.
     */
    private ProviderClient initializeClient(ProviderConfig.ProviderConnectionSpec connectionSpec) {
        ProviderRegistry registry = ProviderRegistry.getInstance();
        if (registry == null) {
            throw new CPAssertException("Provider registry is null");
        }

        ProviderClient providerClient = registry.getClient(connectionSpec.providerConnId.uuid);
        if (providerClient == null) {
            log.debug("Failed to get provider client with ID: {}", connectionSpec.providerConnId.uuid);

            ProviderSettings providerSettings = RequestBuilder.buildProviderSettings(connectionSpec);
            providerClient = registry.getOrCreateClient(providerSettings);
            // Set only on this path; a client found by UUID stays with whoever registered it, so
            // shutdown leaves that one open.
            isSelfManagedClient = true;
        }

        if (providerClient == null) {
            throw new CPAssertException("Failed to create provider client for: " + connectionSpec.providerConnId);
        }
        return providerClient;
    }

    /**
     * The steps depend on each other: the client must be resolved before its capabilities are
     * read, and the capabilities must exist before timeouts are derived from them. Every missing
     * operation group aborts with CPAssertException, so a constructed instance never holds a null
     * operations field.
     */
    public GenericProviderSubsystem(ProviderConfig.ProviderConnectionSpec connectionSpec) {
        this.providerUrlEndpoint = connectionSpec.providerConnId.urlEndPoint;

        this.client = initializeClient(connectionSpec);

        this.capability = new GenericProviderCapabilities(this.client.getCapability());

        // operations() is called again for each group below, and this check guards all three of
        // those lookups.
        if (this.client.operations() == null) {
            throw new CPAssertException("Failed to retrieve operations from provider client: " + this.providerUrlEndpoint);
        }

        this.vmOps = this.client.operations().vmOperations();
        if (this.vmOps == null) {
            throw new CPAssertException("Failed to retrieve VM operations from provider client: " + this.providerUrlEndpoint);
        }

        this.discoveryOps = this.client.operations().discovery();
        if (this.discoveryOps == null) {
            throw new CPAssertException("Failed to retrieve discovery from provider client: " + this.providerUrlEndpoint);
        }

        this.providerOps = this.client.operations().providerOperations();
        if (this.providerOps == null) {
            throw new CPAssertException("Failed to retrieve provider operations from provider client: " + this.providerUrlEndpoint);
        }

        this.callbackHelper = new CallbackHelper();
        // Built last because it reads the capability object wrapped above.
        this.providerTimeouts = new GenericProviderTimeouts(this.capability);
    }

    @Override
    public String getServiceUrl() {
        return providerUrlEndpoint;
    }

    @Override
    public Object getDiscoveryOperations() {
        return discoveryOps;
    }

    @Override
    public Object getVmOperations() {
        return vmOps;
    }

    @Override
    public void shutdown() {
        log.debug("GenericProviderSubsystem is shutting down for {}", providerUrlEndpoint);
        // Only a client created here is closed, and only in test mode; otherwise the caller owns it
        if (isSelfManagedClient && ServerMain.isTestMode()) {
            log.debug("Closing client connection on {}", providerUrlEndpoint);
            if(client != null) client.close();
        } else {
            log.debug("Delegating closing client connection on caller in production mode for {}", providerUrlEndpoint);
        }
    }

    @Override
    public IProviderCapabilities getHypervisorCapabilities() {
        return capability;
    }

    /**
     * Lists VMs synchronously and converts each SDK VmInfo to the clone-prep VmInfo. The filter
     * depends on the template's container type. The same builder is reused for every page, so the
     * filter stays applied while only the page number changes.
     */
    @Override
    public List<VmInfo> listVMs(TemplateSpec templateSpec) {
        List<VmInfo> vms = new ArrayList<>();
        ResourceQuery.Builder queryBuilder = new ResourceQuery.Builder();

        // Add container filter
        TemplateSpec.VmContainerType containerType = templateSpec.vmContainerType;
        // A template without a container type is treated as NONE, which adds no condition and so
        // lists every VM the discovery call returns.
        if (containerType == null) {
            containerType = TemplateSpec.VmContainerType.NONE;
        }
        switch(containerType) {
            case TAG:
            case FOLDER:
                // Tag and folder containers are matched by container name alone.
                queryBuilder.addCondition("containerName", Operator.EQ, templateSpec.vmContainerName);
                break;
            case KEY_VALUE_ITEM:
                // Key/value containers match on both parts: the key is the pool container name
                // derived from the template's name and id, and the value is the template's
                // container name.
                String poolContainerName = CpeUtil.getCpePoolContainerName(templateSpec.name, templateSpec.id);
                queryBuilder.addCondition("container_key", Operator.EQ, poolContainerName);
                queryBuilder.addCondition("container_value", Operator.EQ, templateSpec.vmContainerName);
                break;
            case NONE:
            default:
                break;
        }

        Page<com.solbevo.vdi.provider.api.model.response.VmInfo> vmPages;
        // Pages are fetched until one reports no next page. A null page ends the loop early and
        // returns whatever was collected up to that point.
        do {
            vmPages = discoveryOps.listVMs(queryBuilder.build());
            if (vmPages == null) {
                return vms;
            }

            for (com.solbevo.vdi.provider.api.model.response.VmInfo vmInfo : vmPages.getItems()) {
                vms.add(ResponseBuilder.buildVmInfo(vmInfo));
            }
            // Asks for the page after the one just returned; for example, a page numbered 3 makes
            // the next request ask for page 4.
            queryBuilder.page(vmPages.getPageNumber() + 1);

        } while (vmPages.hasNext());

        return vms;
    }

    @Override
    public String createVmContainer(TemplateSpec templateSpec, CpeAction.ProviderCompletionCallback callback) {
        CreateContainerRequest ccr = RequestBuilder.buildCreateContainerRequest(templateSpec);
        OperationHandle<CreateResourcesResponse> oh = providerOps.createContainers(ccr);
        log.debug("createVmContainer scheduled. OperationHandle Info: {}", oh.toString());

        // The callback and its timeout are registered before the completion handler is attached,
        // because whenComplete can run the handler immediately if the outcome has already
        // finished, and handleResponse needs the callback in place to deliver that result.
        callbackHelper.setProviderCallback(oh, callback, providerTimeouts.getCreateVmContainerTimeoutMs());
        oh.getOutcome().whenComplete((response, ex) ->
                callbackHelper.handleResponse(oh.getOperationId(), response, ex));
        // The SDK operation id is returned right away, and the caller gets the result only through
        // the callback, matched to this id.
        return oh.getOperationId();
    }

    @Override
    public String cloneVM(CloneProvisioningSpec provSpec, SingleCloneCreationSpec singleCloneCreationSpec, ImageType imageType, CpeAction.ProviderCompletionCallback callback) {
        CloneVmRequest request = RequestBuilder.buildCloneVmRequest(provSpec, singleCloneCreationSpec, imageType);
        OperationHandle<CreateVmResourceResponse> oh = vmOps.clone(request);
        log.debug("cloneVM scheduled. OperationHandle Info: {}", oh.toString());

        // Use longer timeout for full clones
        boolean isFullClone = CloneDiskType.FULL_DISK.equals(provSpec.cloneDiskType);
        callbackHelper.setProviderCallback(oh, callback, providerTimeouts.getCloneVmTimeoutMs(isFullClone));
        oh.getOutcome().whenComplete((response, ex) ->
                callbackHelper.handleResponse(oh.getOperationId(), response, ex));
        return oh.getOperationId();
    }

    @Override
    public String deleteVM(CloneDeleteSpec deleteSpec, int cloneIndex, CpeAction.ProviderCompletionCallback callback) {
        DeleteVmRequest request = RequestBuilder.buildDeleteVmRequest(deleteSpec, cloneIndex);
        OperationHandle<VmOpsResponse> oh = vmOps.delete(request);
        log.debug("deleteVM scheduled. OperationHandle Info: {}", oh.toString());

        callbackHelper.setProviderCallback(oh, callback, providerTimeouts.getDeleteVmTimeoutMs());
        oh.getOutcome().whenComplete((response, ex) ->
                callbackHelper.handleResponse(oh.getOperationId(), response, ex));
        return oh.getOperationId();
    }

    /**
     * Always throws UnsupportedOperationException after logging, so the callback is never invoked
     * and no operation id is returned.
     */
    @Override
    public String moveVM(VmInfoSpec infoSpec, int cloneIndex, TemplateSpec templateSpec, CpeAction.ProviderCompletionCallback callback) {
        // The generic provider SDK has no move operation.
        log.info("GenericProviderSubsystem: moveVM called");
        throw new UnsupportedOperationException("moveVM is not supported in GenericProviderSubsystem");
    }

    @Override
    public String deleteVmContainer(TemplateSpec templateSpec, CpeAction.ProviderCompletionCallback callback) {
        DeleteContainerRequest dpcr = RequestBuilder.buildDeleteContainerRequest(templateSpec);
        OperationHandle<ProviderOpsResponse> oh = providerOps.deleteContainers(dpcr);
        log.debug("deleteVmContainer scheduled. OperationHandle Info: {}", oh.toString());

        callbackHelper.setProviderCallback(oh, callback, providerTimeouts.getDeleteVmContainerTimeoutMs());
        oh.getOutcome().whenComplete((response, ex) ->
                callbackHelper.handleResponse(oh.getOperationId(), response, ex));
        return oh.getOperationId();
    }

    @Override
    public String powerOnVM(ClonePowerSpec powerSpec, int cloneIndex, CpeAction.ProviderCompletionCallback callback) {
        // All four power methods build the same request from the power spec and clone index; only
        // the SDK call and its timeout differ.
        VmPowerRequest request = RequestBuilder.buildVmPowerRequest(powerSpec, cloneIndex);
        OperationHandle<VmOpsResponse> oh = vmOps.powerOn(request);
        log.debug("powerOnVM scheduled. OperationHandle Info: {}", oh.toString());

        callbackHelper.setProviderCallback(oh, callback, providerTimeouts.getPowerOnVmTimeoutMs());
        oh.getOutcome().whenComplete((response, ex) ->
                callbackHelper.handleResponse(oh.getOperationId(), response, ex));
        return oh.getOperationId();
    }

    @Override
    public String powerOffVM(ClonePowerSpec powerSpec, int cloneIndex, CpeAction.ProviderCompletionCallback callback) {
        VmPowerRequest request = RequestBuilder.buildVmPowerRequest(powerSpec, cloneIndex);
        OperationHandle<VmOpsResponse> oh = vmOps.powerOff(request);
        log.debug("powerOffVM scheduled. OperationHandle Info: {}", oh.toString());

        callbackHelper.setProviderCallback(oh, callback, providerTimeouts.getPowerOffVmTimeoutMs());
        oh.getOutcome().whenComplete((response, ex) ->
                callbackHelper.handleResponse(oh.getOperationId(), response, ex));
        return oh.getOperationId();
    }

    @Override
    public String shutdownVM(ClonePowerSpec powerSpec, int cloneIndex, CpeAction.ProviderCompletionCallback callback) {
        VmPowerRequest request = RequestBuilder.buildVmPowerRequest(powerSpec, cloneIndex);
        OperationHandle<VmOpsResponse> oh = vmOps.shutDown(request);
        log.debug("shutdownVM scheduled. OperationHandle Info: {}", oh.toString());

        callbackHelper.setProviderCallback(oh, callback, providerTimeouts.getShutdownVmTimeoutMs());
        oh.getOutcome().whenComplete((response, ex) ->
                callbackHelper.handleResponse(oh.getOperationId(), response, ex));
        return oh.getOperationId();
    }

    @Override
    public String restartVM(ClonePowerSpec powerSpec, int cloneIndex, CpeAction.ProviderCompletionCallback callback) {
        VmPowerRequest request = RequestBuilder.buildVmPowerRequest(powerSpec, cloneIndex);
        OperationHandle<VmOpsResponse> oh = vmOps.restart(request);
        log.debug("restartVM scheduled. OperationHandle Info: {}", oh.toString());

        callbackHelper.setProviderCallback(oh, callback, providerTimeouts.getRestartVmTimeoutMs());
        oh.getOutcome().whenComplete((response, ex) ->
                callbackHelper.handleResponse(oh.getOperationId(), response, ex));
        return oh.getOperationId();
    }

    @Override
    public String resetVM(ClonePowerSpec powerSpec, int cloneIndex, CpeAction.ProviderCompletionCallback callback) {
        VmPowerRequest request = RequestBuilder.buildVmPowerRequest(powerSpec, cloneIndex);
        OperationHandle<VmOpsResponse> oh = vmOps.reset(request);
        log.debug("resetVM scheduled. OperationHandle Info: {}", oh.toString());

        callbackHelper.setProviderCallback(oh, callback, providerTimeouts.getResetVmTimeoutMs());
        oh.getOutcome().whenComplete((response, ex) ->
                callbackHelper.handleResponse(oh.getOperationId(), response, ex));
        return oh.getOperationId();
    }

    /**
     * Unlike the other VM calls, this one blocks the calling thread until the SDK outcome is
     * available and does not use the callback path.
     */
    @Override
    public VmInfo getVMInfo(VmInfoSpec infoSpec, int cloneIndex) throws ProviderException {
        GetVmRequest request = RequestBuilder.buildGetVmRequest(infoSpec, cloneIndex);
        // The result is needed here, so block until the operation completes
        OperationHandle<GetVmResponse> oh = vmOps.get(request);
        log.debug("getVMInfo scheduled. OperationHandle Info: {}", oh.toString());

        // The cast relies on the handle's outcome being the GetVmResponse its type parameter
        // declares.
        GetVmResponse outcome = (GetVmResponse) waitForCompletion(oh);
        // Any status other than SUCCEEDED becomes a thrown exception built from the operation id,
        // the status and the outcome's own exception.
        if (outcome.getStatus() != OperationStatus.SUCCEEDED) {
            throw callbackHelper.buildGenericException(oh.getOperationId(), outcome.getStatus(), outcome.getException());
        }
        log.debug("getVMInfo succeeded. OperationOutcomeItems: {}", outcome.getItems());
        // Starts as an empty VmInfo, which is what the caller receives if the outcome carries no
        // items.
        VmInfo cpVmInfo = new VmInfo();
        if (outcome.getItems() != null) {
            // Each item overwrites cpVmInfo, so with several items the conversion of the last one
            // is returned.
            for (ItemOutcome<com.solbevo.vdi.provider.api.model.response.VmInfo> item : outcome.getItems()) {
                com.solbevo.vdi.provider.api.model.response.VmInfo info = item.getResult();
                cpVmInfo = ResponseBuilder.buildVmInfo(info);
                log.debug("getVMInfo succeeded. VmInfo: {}", cpVmInfo);
            }
        }
        return cpVmInfo;
    }

    @Override
    public String revertSnapshot(VmInfoSpec vmInfoSpec, int cloneIndex, VmResourceInfo.VmSnapshotSpec snapshotSpec,
                                 CpeAction.ProviderCompletionCallback callback) throws ProviderException {
        RevertVmSnapshotRequest request = RequestBuilder.buildRevertVmSnapshotRequest(vmInfoSpec,
                cloneIndex, snapshotSpec);
        OperationHandle<VmOpsResponse> oh = vmOps.revertSnapshot(request);
        log.debug("revertSnapshot scheduled. OperationHandle Info: {}", oh.toString());

        callbackHelper.setProviderCallback(oh, callback, providerTimeouts.getRevertSnapshotTimeoutMs());
        oh.getOutcome().whenComplete((response, ex) ->
                callbackHelper.handleResponse(oh.getOperationId(), response, ex));
        return oh.getOperationId();
    }

    @Override
    public String createSnapshot(VmInfoSpec vmInfoSpec, int vmIndex, String snapshotName,
                                 CpeAction.ProviderCompletionCallback callback) {
        CreateVmSnapshotRequest request = RequestBuilder.buildCreateVmSnapshotRequest(vmInfoSpec, vmIndex, snapshotName);
        OperationHandle<CreateVmResourceResponse> oh = vmOps.createSnapshot(request);
        log.debug("createSnapshot scheduled. OperationHandle Info: {}", oh.toString());

        callbackHelper.setProviderCallback(oh, callback, providerTimeouts.getCreateSnapshotTimeoutMs());
        oh.getOutcome().whenComplete((response, ex) ->
                callbackHelper.handleResponse(oh.getOperationId(), response, ex));
        return oh.getOperationId();
    }

    @Override
    public String deleteAllSnapshots(VmInfoSpec vmInfoSpec, int vmIndex, CpeAction.ProviderCompletionCallback callback) {
        // The request is built to remove every snapshot of the VM, and it is sent through the
        // SDK's single deleteSnapshot call.
        DeleteVmSnapshotRequest request = RequestBuilder.buildDeleteAllSnapshotsRequest(vmInfoSpec, vmIndex);
        OperationHandle<VmOpsResponse> oh = vmOps.deleteSnapshot(request);
        log.debug("deleteAllSnapshots scheduled. OperationHandle Info: {}", oh.toString());

        callbackHelper.setProviderCallback(oh, callback, providerTimeouts.getDeleteAllSnapshotsTimeoutMs());
        oh.getOutcome().whenComplete((response, ex) ->
                callbackHelper.handleResponse(oh.getOperationId(), response, ex));
        return oh.getOperationId();
    }

    @Override
    public String updateVtpm(VmInfoSpec vmInfoSpec, int vmIndex, boolean enableVtpm,
                             CpeAction.ProviderCompletionCallback callback) {
        // The vTPM flag travels in a general VM update request, so completion is timed with the
        // update-VM timeout, not a vTPM-specific one.
        UpdateVmRequest request = RequestBuilder.buildUpdateVmRequest(vmInfoSpec, vmIndex, enableVtpm);
        OperationHandle<VmOpsResponse> oh = vmOps.update(request);
        log.debug("updateVtpm scheduled. OperationHandle Info: {}", oh.toString());

        callbackHelper.setProviderCallback(oh, callback, providerTimeouts.getUpdateVMTimeoutMs());
        oh.getOutcome().whenComplete((response, ex) ->
                callbackHelper.handleResponse(oh.getOperationId(), response, ex));
        return oh.getOperationId();
    }

    @Override
    public String createTemplate(TemplateVmSpec templateVmSpec, CpeAction.ProviderCompletionCallback callback) {
        CreateTemplateRequest ctr = RequestBuilder.buildCreateTemplateRequest(templateVmSpec);
        // Templates, like containers, go through provider-level operations rather than VM
        // operations.
        OperationHandle<CreateResourcesResponse> oh = providerOps.createTemplates(ctr);
        log.debug("createTemplate scheduled. OperationHandle Info: {}", oh.toString());

        callbackHelper.setProviderCallback(oh, callback, providerTimeouts.getCreateTemplateTimeoutMs());
        oh.getOutcome().whenComplete((response, ex) ->
                callbackHelper.handleResponse(oh.getOperationId(), response, ex));
        return oh.getOperationId();
    }

    @Override
    public String deleteTemplate(TemplateVmSpec templateVmSpec, CpeAction.ProviderCompletionCallback callback) {
        DeleteTemplateRequest dtr = RequestBuilder.buildDeleteTemplateRequest(templateVmSpec);
        OperationHandle<ProviderOpsResponse> oh = providerOps.deleteTemplates(dtr);
        log.debug("deleteTemplate scheduled. OperationHandle Info: {}", oh.toString());

        callbackHelper.setProviderCallback(oh, callback, providerTimeouts.getDeleteTemplateTimeoutMs());
        oh.getOutcome().whenComplete((response, ex) ->
                callbackHelper.handleResponse(oh.getOperationId(), response, ex));
        return oh.getOperationId();
    }

    /**
     * Returns a fixed string and does not ask the provider client.
     */
    @Override
    public String getVersion() {
        return "0.0.0";
    }

    /**
     * Waits for the completion of an operation and returns the outcome.
     * This method blocks on the operation handle until it completes.
     */
    private OperationOutcome waitForCompletion(OperationHandle<?> operationHandle) {
        OperationOutcome outcome = null;
        try {
            OperationOutcome operationOutcome = (OperationOutcome) operationHandle.getOutcome().get();

            log.debug("Operation Status: {}", operationOutcome.getStatus());
            outcome = operationOutcome;
        } catch (Exception e) {

            log.error("Failed to wait for outcome : {}", e);
        }
        if (outcome == null) {
            // Handle the case where response is null
            throw new CPAssertException("OperationOutcome is null");
        }

        return outcome;
    }
}

/*
 * Implements the provider's VM operations for Hyper-V by routing each request to one of three
 * managers taken from a shared service container. Most methods follow the same path: the packet
 * decorator maps the request into HVOperationSpecs, and power calls also get an HVOperationType
 * that picks the action. The matching manager runs the specs, and an HVOperationUtils wrapper is
 * given the request, that work and a failure message. A few methods depart from this pattern. get
 * calls the VM manager directly, and update always throws. delete and deleteSnapshot map the
 * request before any wrapper runs, so they can decide for themselves how a mapping failure is
 * reported.
 */
package com.solbevo.vdi.provider.hyperv.operations;

import com.solbevo.vdi.provider.api.exception.ProviderErrorType;
import com.solbevo.vdi.provider.api.exception.ProviderException;
import com.solbevo.vdi.provider.api.model.request.CloneVmRequest;
import com.solbevo.vdi.provider.api.model.request.CreateVmSnapshotRequest;
import com.solbevo.vdi.provider.api.model.request.DeleteVmRequest;
import com.solbevo.vdi.provider.api.model.request.DeleteVmSnapshotRequest;
import com.solbevo.vdi.provider.api.model.request.GetVmRequest;
import com.solbevo.vdi.provider.api.model.request.RevertVmSnapshotRequest;
import com.solbevo.vdi.provider.api.model.request.UpdateVmRequest;
import com.solbevo.vdi.provider.api.model.request.VmPowerRequest;
import com.solbevo.vdi.provider.api.model.response.CreateVmResourceResponse;
import com.solbevo.vdi.provider.api.model.response.GetVmResponse;
import com.solbevo.vdi.provider.api.model.response.OperationHandle;
import com.solbevo.vdi.provider.api.model.response.VmOpsResponse;
import com.solbevo.vdi.provider.api.operations.VmOperations;
import com.solbevo.vdi.provider.hyperv.common.HVCommon;
import com.solbevo.vdi.provider.hyperv.common.HVOperationContext;
import com.solbevo.vdi.provider.hyperv.common.HVOperationSpecs;
import com.solbevo.vdi.provider.hyperv.common.HVOperationType;
import com.solbevo.vdi.provider.hyperv.common.HVOperationUtils;
import com.solbevo.vdi.provider.hyperv.common.HVServiceContainer;
import com.solbevo.vdi.provider.hyperv.hvoperations.api.IHVPacketDecorator;
import com.solbevo.vdi.provider.hyperv.hvoperations.api.IHVPowerOperation;
import com.solbevo.vdi.provider.hyperv.hvoperations.api.IHVSnapshotManager;
import com.solbevo.vdi.provider.hyperv.hvoperations.api.IHVVMManager;
import com.solbevo.vdi.provider.hyperv.powershell.impl.HVExecutors;

/**
 * Implementation of VM operations for Hyper-V provider
 */
public class HVVmOperations implements VmOperations {
    private final IHVVMManager hvManager;
    private final IHVPowerOperation hvPowerOp;
    private final IHVSnapshotManager hvSnapshotManager;
    private final IHVPacketDecorator decorator;
    private final HVServiceContainer serviceContainer;

    public HVVmOperations(HVServiceContainer serviceContainer) {
        this.serviceContainer = serviceContainer;
        this.decorator = serviceContainer.getPacketDecorator();
        this.hvManager = serviceContainer.getVmManager();
        this.hvPowerOp = serviceContainer.getPowerOperation();
        this.hvSnapshotManager = serviceContainer.getSnapshotManager();
    }

    /**
     * Reads the executors from the container on every call rather than keeping its own copy.
     */
    public HVExecutors getExecutors() {
        return serviceContainer.getExecutors();
    }

    @Override
    public OperationHandle<CreateVmResourceResponse> clone(CloneVmRequest request) {
        return HVOperationUtils.handleCreateResourceOperation(
                request,
                () -> {
                    HVOperationSpecs specs = decorator.mapCloneVmRequestToOperationSpecs(request);
                    // Cloning produces a new resource, so it uses the create-resource wrapper and
                    // yields a CreateVmResourceResponse.
                    return hvManager.cloneTemplateToVM(specs);
                },
                "Failed to clone template to VM");
    }

    @Override
    public OperationHandle<GetVmResponse> get(GetVmRequest request) {
        // No decorator mapping and no wrapper: the manager's handle is returned as-is, and
        // anything it throws reaches the caller.
        return hvManager.getVMInfoById(request);
    }

    @Override
    public OperationHandle<VmOpsResponse> update(UpdateVmRequest request) {
        // Always throws, so callers get an exception rather than a failed handle.
        throw new ProviderException(ProviderErrorType.OPERATION_NOT_SUPPORTED, "update is not yet implemented", null);
    }

    @Override
    public OperationHandle<VmOpsResponse> delete(DeleteVmRequest request) {
        HVOperationSpecs specs;
        try {
            // Mapping happens here, outside the wrapper, so a mapping failure can be answered with
            // a failed handle whenever the request carries an ID.
            specs = decorator.mapDeleteVmRequestToOperationSpecs(request);
        } catch (ProviderException ex) {
            String requestId = HVOperationUtils.extractRequestId(request);
            // With no usable request ID there is nothing to attach a failed handle to, so the
            // original exception is rethrown. For example, a request whose ID is empty reaches the
            // caller as the exception.
            if (HVCommon.isStringEmpty(requestId)) {
                throw ex;
            }
            return HVOperationContext.failedVmOpsHandle(requestId, ex);
        }
        // specs is assigned exactly once, and the catch block always exits, so it is effectively
        // final and the lambda may capture it.
        return HVOperationUtils.handleVmOperation(
                request,
                () -> hvManager.deleteVM(specs),
                "Failed to delete VM");
    }

    @Override
    public OperationHandle<VmOpsResponse> powerOn(VmPowerRequest request) {
        return HVOperationUtils.handleVmOperation(
                request,
                () -> {
                    // Each power method passes its own operation type. powerOff maps to a soft
                    // shutdown and shutDown to a forced one, while restart is a soft reboot and
                    // reset is a hard reboot.
                    HVOperationSpecs specs = decorator.mapVmPowerRequestToOperationSpecs(request, HVOperationType.POWER_ON_BY_ID);
                    return hvPowerOp.powerOnVmById(specs);
                },
                "Failed to power on VM");
    }

    @Override
    public OperationHandle<VmOpsResponse> powerOff(VmPowerRequest request) {
        return HVOperationUtils.handleVmOperation(
                request,
                () -> {
                    HVOperationSpecs specs = decorator.mapVmPowerRequestToOperationSpecs(request, HVOperationType.SOFT_SHUTDOWN_BY_ID);
                    return hvPowerOp.softShutDownVmById(specs);
                },
                "Failed to power off VM");
    }

    @Override
    public OperationHandle<VmOpsResponse> restart(VmPowerRequest request) {
        return HVOperationUtils.handleVmOperation(
                request,
                () -> {
                    HVOperationSpecs specs = decorator.mapVmPowerRequestToOperationSpecs(request, HVOperationType.SOFT_REBOOT_BY_ID);
                    return hvPowerOp.softRebootVmById(specs);
                },
                "Failed to restart VM");
    }

    @Override
    public OperationHandle<VmOpsResponse> shutDown(VmPowerRequest request) {
        // Unlike powerOff, this maps to FORCE_SHUTDOWN_BY_ID and calls the forced shutdown on the
        // power manager.
        return HVOperationUtils.handleVmOperation(
                request,
                () -> {
                    HVOperationSpecs specs = decorator.mapVmPowerRequestToOperationSpecs(request, HVOperationType.FORCE_SHUTDOWN_BY_ID);
                    return hvPowerOp.forceShutDownVmById(specs);
                },
                "Failed to shut down VM");
    }

    @Override
    public OperationHandle<VmOpsResponse> reset(VmPowerRequest request) {
        return HVOperationUtils.handleVmOperation(
                request,
                () -> {
                    HVOperationSpecs specs = decorator.mapVmPowerRequestToOperationSpecs(request, HVOperationType.HARD_REBOOT_BY_ID);
                    return hvPowerOp.hardRebootVmById(specs);
                },
                "Failed to reset VM");
    }

    @Override
    public OperationHandle<CreateVmResourceResponse> createSnapshot(CreateVmSnapshotRequest request) {
        return HVOperationUtils.handleCreateResourceOperation(
                request,
                () -> {
                    HVOperationSpecs specs = decorator.mapCreateSnapshotRequestToOperationSpecs(request);
                    // Snapshot creation yields a new resource, so it uses the create-resource
                    // wrapper, whereas revert and delete use the VM-ops wrapper.
                    return hvSnapshotManager.createSnapshotByVmId(specs);
                },
                "Failed to create snapshot");
    }

    @Override
    public OperationHandle<VmOpsResponse> revertSnapshot(RevertVmSnapshotRequest request) {
        return HVOperationUtils.handleVmOperation(
                request,
                () -> {
                    HVOperationSpecs specs = decorator.mapRevertSnapshotRequestToOperationSpecs(request);
                    return hvSnapshotManager.revertToSnapshotById(specs);
                },
                "Failed to revert snapshot");
    }

    @Override
    public OperationHandle<VmOpsResponse> deleteSnapshot(DeleteVmSnapshotRequest request) {
        // Validate input first
        if (request == null || HVCommon.isStringEmpty(request.getRequestId())) {
            // Validation failures throw instead of returning a failed handle, because without an
            // ID there is no handle to fill.
            throw new ProviderException("Request or Request ID cannot be null or empty");
        }

        // Create shared context from request
        HVOperationContext sharedContext = HVOperationContext.create(request.getRequestId(), HVOperationType.DELETE_ONE_SNAPSHOT_BY_ID);

        // Map request to specs; a mapping failure yields a failed handle
        HVOperationSpecs specs;
        try {
            // The shared context is handed to the decorator, which lets mapping and the
            // empty-result case below report through the same handle.
            specs = decorator.mapDeleteAllSnapshotsRequestToOperationSpecs(sharedContext, request);
        } catch (ProviderException ex) {
            // The failed handle carries only the exception's message, not the exception itself.
            return HVOperationContext.failedVmOpsHandle(request != null ? request.getRequestId() : null, ex.getMessage());
        }
        // A null result is treated as nothing to delete. Success is recorded on the shared context
        // and its handle is returned without calling the snapshot manager.
        if (specs == null) {
            sharedContext.returnSuccess("No snapshots to delete");
            // The generic argument of this cast is not checked at runtime, so the code relies on
            // the context built above holding a handle of this type.
            return (OperationHandle<VmOpsResponse>) sharedContext.getHandle();
        }
        // Execute operation using generic handler
        return HVOperationUtils.handleVmOperation(
                request,
                () -> hvSnapshotManager.deleteAllSnapshotByVmId(specs),
                "Failed to delete snapshot");
    }

}

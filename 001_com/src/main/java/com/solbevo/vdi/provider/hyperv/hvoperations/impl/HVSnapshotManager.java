/*
 * Starts snapshot jobs (delete all, create, revert) asynchronously on the shared HVExecutors and
 * returns the handle stored in the incoming specs. All three public methods go through one generic
 * helper whose return type is inferred from the caller, which is why it casts without a check. The
 * helper reports failures through the specs rather than by throwing: a missing handle, or a
 * ProviderException while starting the script, marks the specs FAILED with a message.
 */
package com.solbevo.vdi.provider.hyperv.hvoperations.impl;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.api.exception.ProviderException;
import com.solbevo.vdi.provider.api.model.response.CreateVmResourceResponse;
import com.solbevo.vdi.provider.api.model.response.OperationHandle;
import com.solbevo.vdi.provider.api.model.response.VmOpsResponse;
import com.solbevo.vdi.provider.hyperv.common.HVOperationSpecs;
import com.solbevo.vdi.provider.hyperv.hvoperations.api.IHVSnapshotManager;
import com.solbevo.vdi.provider.hyperv.powershell.impl.HVExecutors;

import lombok.NonNull;

public class HVSnapshotManager implements IHVSnapshotManager {
    /**
     * for logging operations.
     */
    private static final Logger log = Logger.getLogger(HVSnapshotManager.class);
    private final HVExecutors executors;

    public HVSnapshotManager(HVExecutors executors) {
        this.executors = executors;
    }

    /**
     * @param specs The operation specifications for the snapshot deletion.
     * @return A handle to track the snapshot deletion process.
     */
    @Override
    public OperationHandle<VmOpsResponse> deleteAllSnapshotByVmId(@NonNull HVOperationSpecs specs) {
        return executeSnapshotOperation(specs);
    }

    @Override
    public OperationHandle<CreateVmResourceResponse> createSnapshotByVmId(@NonNull HVOperationSpecs specs) {
        return executeSnapshotOperation(specs);
    }

    @Override
    public OperationHandle<VmOpsResponse> revertToSnapshotById(@NonNull HVOperationSpecs specs) {
        return executeSnapshotOperation(specs);
    }

    @SuppressWarnings("unchecked")
    private <T extends OperationHandle<?>> T executeSnapshotOperation(@NonNull HVOperationSpecs specs) {
        if (specs == null) {
            throw new ProviderException("Operation specs is null");
        }

        // With no handle there is nothing to hand back, so the specs is completed as FAILED and
        // null is returned; callers must allow for a null handle here.
        if (specs.getHandle() == null) {
            specs.complete(HVOperationSpecs.JobStatus.FAILED, "Operation handle is null in specs");
            return null;
        }

        try {
            executors.executeScriptAsync(specs);
            return (T) specs.getHandle();
        } catch (ProviderException e) {
            log.error(e.getMessage());
            // The specs is marked FAILED before its handle is returned, so the caller sees the
            // failure through the handle instead of through an exception.
            specs.complete(HVOperationSpecs.JobStatus.FAILED, e.getMessage());
            return (T) specs.getHandle();
        }
    }
}

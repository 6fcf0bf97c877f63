package com.solbevo.vdi.provider.gdc.operations;

import com.solbevo.vdi.logger.Logger;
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
import com.solbevo.vdi.provider.api.model.response.OperationStatus;
import com.solbevo.vdi.provider.api.model.response.VmOpsResponse;
import com.solbevo.vdi.provider.api.model.spec.ProviderResourceSpec;
import com.solbevo.vdi.provider.api.model.spec.VmSpec;
import com.solbevo.vdi.provider.api.operations.VmOperations;
import com.solbevo.vdi.provider.common.task.TaskHandle;
import com.solbevo.vdi.provider.common.util.OperationOutcomeBuilder;
import lombok.RequiredArgsConstructor;

import java.util.List;
import java.util.Optional;

/**
 * Implements all VM lifecycle and power operations for the GDC provider.
 *
 * <p>
 * Clone, get, delete, and update are delegated to
 * {@link GdcLifecycleOperationsHandler}; power-state transitions and compound
 * power operations are delegated to {@link GdcPowerOperationsHandler}.
 * All async handlers return a {@link TaskHandle} wrapped in an
 * {@link OperationHandle} by {@link OperationOutcomeBuilder}.
 */
@RequiredArgsConstructor
public final class GdcVmOperations implements VmOperations {

    private static final Logger log = Logger.getLogger(GdcVmOperations.class);

    private final GdcLifecycleOperationsHandler lifecycleHandler;
    private final GdcPowerOperationsHandler powerHandler;

    @Override
    public OperationHandle<CreateVmResourceResponse> clone(CloneVmRequest request) {
        // Each async method wraps the handler's task handle with the response class the caller
        // expects; only the handler chosen differs.
        TaskHandle<CreateVmResourceResponse> taskHandle = lifecycleHandler.clone(request);
        return OperationOutcomeBuilder.buildOperationHandle(taskHandle, CreateVmResourceResponse.class);
    }

    @Override
    public OperationHandle<GetVmResponse> get(GetVmRequest request) {
        TaskHandle<GetVmResponse> taskHandle = lifecycleHandler.get(request);
        return OperationOutcomeBuilder.buildOperationHandle(taskHandle, GetVmResponse.class);
    }

    @Override
    public OperationHandle<VmOpsResponse> delete(DeleteVmRequest request) {
        TaskHandle<VmOpsResponse> taskHandle = lifecycleHandler.delete(request);
        return OperationOutcomeBuilder.buildOperationHandle(taskHandle, VmOpsResponse.class);
    }

    @Override
    public OperationHandle<VmOpsResponse> update(UpdateVmRequest request) {
        TaskHandle<VmOpsResponse> taskHandle = lifecycleHandler.update(request);
        return OperationOutcomeBuilder.buildOperationHandle(taskHandle, VmOpsResponse.class);
    }

    @Override
    public OperationHandle<VmOpsResponse> powerOn(VmPowerRequest request) {
        TaskHandle<VmOpsResponse> taskHandle = powerHandler.powerOn(request);
        return OperationOutcomeBuilder.buildOperationHandle(taskHandle, VmOpsResponse.class);
    }

    @Override
    public OperationHandle<VmOpsResponse> powerOff(VmPowerRequest request) {
        TaskHandle<VmOpsResponse> taskHandle = powerHandler.powerOff(request);
        return OperationOutcomeBuilder.buildOperationHandle(taskHandle, VmOpsResponse.class);
    }

    @Override
    public OperationHandle<VmOpsResponse> restart(VmPowerRequest request) {
        TaskHandle<VmOpsResponse> taskHandle = powerHandler.restart(request);
        return OperationOutcomeBuilder.buildOperationHandle(taskHandle, VmOpsResponse.class);
    }

    /**
     * {@inheritDoc}
     *
     * <p>
     * Synchronously completes the operation without invoking any GDC API calls.
     * Returns the name of the first snapshot spec of the first VM spec, or a
     * default name when none is given.
     */
    @Override
    public OperationHandle<CreateVmResourceResponse> createSnapshot(CreateVmSnapshotRequest request) {
        // No GDC resource is created, yet a name is still returned so callers receive a normal
        // completed handle.
        log.debug("createSnapshot is a no-op for the GDC provider (request {})", request.getRequestId());
        return OperationOutcomeBuilder.completed(request.getRequestId(),
                new CreateVmResourceResponse(resolveSnapshotName(request)));
    }

    /**
     * {@inheritDoc}
     *
     * <p>{@code revertSnapshot} is a no-op for the GDC provider; it returns
     * a synchronously-completed operation handle.
     */
    @Override
    public OperationHandle<VmOpsResponse> revertSnapshot(RevertVmSnapshotRequest request) {
        log.debug("revertSnapshot is a no-op for the GDC provider (request {})", request.getRequestId());
        // Reports SUCCEEDED without touching the VM.
        return OperationOutcomeBuilder.completed(request.getRequestId(), new VmOpsResponse(OperationStatus.SUCCEEDED));
    }

    /**
     * {@inheritDoc}
     *
     * <p>{@code deleteSnapshot} is a no-op for the GDC provider; it returns a synchronously-completed operation handle.
     */
    @Override
    public OperationHandle<VmOpsResponse> deleteSnapshot(DeleteVmSnapshotRequest request) {
        log.debug("deleteSnapshot is a no-op for the GDC provider (request {})", request.getRequestId());
        return OperationOutcomeBuilder.completed(request.getRequestId(), new VmOpsResponse(OperationStatus.SUCCEEDED));
    }

    /**
     * {@inheritDoc}
     *
     * <p>{@code shutDown} is an alias for {@link #powerOff(VmPowerRequest)}.
     */
    @Override
    public OperationHandle<VmOpsResponse> shutDown(VmPowerRequest request) {
        // No separate guest shutdown exists here; this starts the same power-off task as powerOff.
        TaskHandle<VmOpsResponse> taskHandle = powerHandler.powerOff(request);
        return OperationOutcomeBuilder.buildOperationHandle(taskHandle, VmOpsResponse.class);
    }

    /**
     * {@inheritDoc}
     *
     * <p>{@code reset} is an alias for {@link #restart(VmPowerRequest)}.
     */
    @Override
    public OperationHandle<VmOpsResponse> reset(VmPowerRequest request) {
        // Runs the same task as restart.
        TaskHandle<VmOpsResponse> taskHandle = powerHandler.restart(request);
        return OperationOutcomeBuilder.buildOperationHandle(taskHandle, VmOpsResponse.class);
    }

    /**
     * Only the first VM spec and its first snapshot spec are consulted. "gdc-snapshot" is returned
     * when there are no VM specs, when the snapshot list is null or empty, or when the first
     * snapshot spec's name is null, because Optional.map turns a null name into an empty result.
     */
    private static String resolveSnapshotName(CreateVmSnapshotRequest request) {
        List<VmSpec> vmSpecs = request.getVmSpecs();
        if (vmSpecs == null || vmSpecs.isEmpty()) {
            return "gdc-snapshot";
        }
        return Optional.ofNullable(vmSpecs.get(0).getSnapshotSpecs())
                .flatMap(specs -> specs.stream().findFirst())
                .map(ProviderResourceSpec::getName)
                .orElse("gdc-snapshot");
    }
}

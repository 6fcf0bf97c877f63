/*
 * Exposes VM power actions for the HPE provider by forwarding each request to one shared power
 * handler and wrapping the task handle it returns as an operation handle typed to VmOpsResponse.
 * For each request, the handler runs a task keyed by the request ID. The task triggers the
 * instance API action, polls the process API until the matching process reads "complete", then
 * polls the instance until its power state matches the target.
 */
package com.solbevo.vdi.provider.hpe.operations;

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
import com.solbevo.vdi.provider.common.http.HttpClientConfig;
import com.solbevo.vdi.provider.common.task.TaskHandle;
import com.solbevo.vdi.provider.common.task.TaskManager;
import com.solbevo.vdi.provider.common.util.OperationOutcomeBuilder;
import com.solbevo.vdi.provider.hpe.config.HpeConfigHolder;
import com.solbevo.vdi.provider.hpe.operations.handler.HpePowerOperationsHandler;
import com.solbevo.vdi.provider.hpe.service.HpeInstanceService;
import com.solbevo.vdi.provider.hpe.service.HpeProcessService;

import okhttp3.OkHttpClient;

/**
 * HPE implementation of {@link VmOperations}.
 *
 * <p>Orchestrates VM power operations (power on, power off, restart, shutdown, reset)
 * via {@link HpePowerOperationsHandler}. Stub implementations exist for methods
 * not yet supported.
 */
public class HpeVmOperations implements VmOperations {

    /**
     * Built once in the constructor and reused by all five power methods, so every power call goes
     * through the same task manager and services.
     */
    private final HpePowerOperationsHandler powerOperationsHandler;

    public HpeVmOperations(HpeConfigHolder configHolder, OkHttpClient httpClient, HttpClientConfig httpClientConfig,
            TaskManager taskManager) {
        // Both services share the given OkHttpClient and its config: the handler uses the instance
        // service to trigger actions and read power state, and the process service to read process
        // status.
        HpeInstanceService instanceService = new HpeInstanceService(httpClient, httpClientConfig);
        HpeProcessService processService = new HpeProcessService(httpClient, httpClientConfig);
        this.powerOperationsHandler = new HpePowerOperationsHandler(configHolder, taskManager, instanceService,
                processService);
    }

    @Override
    public OperationHandle<CreateVmResourceResponse> clone(CloneVmRequest request) {
        // TODO: Implement clone VM
        throw new UnsupportedOperationException("Clone VM is not implemented yet");
    }

    @Override
    public OperationHandle<GetVmResponse> get(GetVmRequest request) {
        // TODO: Implement get VM
        throw new UnsupportedOperationException("Get VM is not implemented yet");
    }

    @Override
    public OperationHandle<VmOpsResponse> update(UpdateVmRequest request) {
        // TODO: Implement update VM
        throw new UnsupportedOperationException("Update VM is not implemented yet");
    }

    @Override
    public OperationHandle<VmOpsResponse> delete(DeleteVmRequest request) {
        // TODO: Implement delete VM
        throw new UnsupportedOperationException("Delete VM is not implemented yet");
    }

    @Override
    public OperationHandle<VmOpsResponse> powerOn(VmPowerRequest request) {
        // Skipped when the fetched state already equals "ON", ignoring case; if the state cannot
        // be read, the check counts it as not on and the start call proceeds.
        var handle = powerOperationsHandler.powerOn(request);
        // Any failure inside the handler's task is rethrown there as a ProviderException; only
        // task cancellation passes through unchanged.
        return OperationOutcomeBuilder.buildOperationHandle(handle, VmOpsResponse.class);
    }

    @Override
    public OperationHandle<VmOpsResponse> powerOff(VmPowerRequest request) {
        // Skipped when the instance already reports "OFF"; otherwise the stop call runs and the
        // task waits for the "shutdown" process, then for "OFF".
        var handle = powerOperationsHandler.powerOff(request);
        return OperationOutcomeBuilder.buildOperationHandle(handle, VmOpsResponse.class);
    }

    @Override
    public OperationHandle<VmOpsResponse> restart(VmPowerRequest request) {
        // Never skipped, even when the instance is already on; the task waits for the "restart"
        // process and then for "ON".
        var handle = powerOperationsHandler.restart(request);
        return OperationOutcomeBuilder.buildOperationHandle(handle, VmOpsResponse.class);
    }

    @Override
    public OperationHandle<VmOpsResponse> shutDown(VmPowerRequest request) {
        // Uses the same stop call, process code and target "OFF" as power off, so only the name in
        // messages differs.
        var handle = powerOperationsHandler.shutDown(request);
        return OperationOutcomeBuilder.buildOperationHandle(handle, VmOpsResponse.class);
    }

    @Override
    public OperationHandle<VmOpsResponse> reset(VmPowerRequest request) {
        // Uses the same restart call and "restart" process code as restart; only the name in log
        // and error messages differs.
        var handle = powerOperationsHandler.reset(request);
        return OperationOutcomeBuilder.buildOperationHandle(handle, VmOpsResponse.class);
    }

    @Override
    public OperationHandle<CreateVmResourceResponse> createSnapshot(CreateVmSnapshotRequest request) {
        // TODO: Implement create snapshot
        throw new UnsupportedOperationException("Create VM Snapshot is not implemented yet");
    }

    @Override
    public OperationHandle<VmOpsResponse> revertSnapshot(RevertVmSnapshotRequest request) {
        // TODO: Implement revert snapshot
        throw new UnsupportedOperationException("Revert VM Snapshot is not implemented yet");
    }

    @Override
    public OperationHandle<VmOpsResponse> deleteSnapshot(DeleteVmSnapshotRequest request) {
        // TODO: Implement delete snapshot
        throw new UnsupportedOperationException("Delete VM Snapshot is not implemented yet");
    }
}

/*
 * Maps each VM request onto an OpenShift task, submits the task's callable to the shared
 * TaskManager under the request id, and turns the returned TaskHandle into an OperationHandle for
 * the caller. The constructor derives a client that adds a bearer token and builds the
 * OpenshiftVmApi service on it, and that one service is passed to every task. Get and update
 * produce a single typed result; every other operation runs as a composite task whose handle is
 * built with the name of its last step. Clone and create-snapshot tasks share one concurrent map
 * of VM names to snapshot names.
 */
package com.solbevo.vdi.provider.openshift.operations;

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
import com.solbevo.vdi.provider.common.http.RetrofitServiceFactory;
import com.solbevo.vdi.provider.common.http.auth.BearerTokenInterceptor;
import com.solbevo.vdi.provider.common.task.CompositeResult;
import com.solbevo.vdi.provider.common.task.RetryPolicy;
import com.solbevo.vdi.provider.common.task.TaskHandle;
import com.solbevo.vdi.provider.common.task.TaskManager;
import com.solbevo.vdi.provider.common.util.CompositeOperationOutcomeBuilder;
import com.solbevo.vdi.provider.common.util.OperationOutcomeBuilder;
import com.solbevo.vdi.provider.openshift.operations.tasks.OpenshiftCloneVmTask;
import com.solbevo.vdi.provider.openshift.operations.tasks.OpenshiftCreateSnapshotTask;
import com.solbevo.vdi.provider.openshift.operations.tasks.OpenshiftDeleteSnapshotTask;
import com.solbevo.vdi.provider.openshift.operations.tasks.OpenshiftDeleteVmTask;
import com.solbevo.vdi.provider.openshift.operations.tasks.OpenshiftGetVmTask;
import com.solbevo.vdi.provider.openshift.operations.tasks.OpenshiftPowerOpsTask;
import com.solbevo.vdi.provider.openshift.operations.tasks.OpenshiftRevertSnapshotTask;
import com.solbevo.vdi.provider.openshift.operations.tasks.OpenshiftTask;
import com.solbevo.vdi.provider.openshift.operations.tasks.OpenshiftUpdateVmTask;
import com.solbevo.vdi.provider.openshift.service.OpenshiftVmApi;

import java.util.concurrent.ConcurrentHashMap;

import okhttp3.OkHttpClient;

public class OpenshiftVmOperations implements VmOperations {

    private final OpenshiftOpsContext opsContext;

    /**
     * Built once in the constructor and passed to every task, so all tasks from this object use
     * the same token-adding client.
     */
    private final OpenshiftVmApi vmApiService;
    /**
     * Obtained through getInstance rather than passed in; every method except get calls submitTask
     * without a RetryPolicy argument.
     */
    private final TaskManager taskManager = TaskManager.getInstance();

    // ConcurrentHashMap is used to ensure thread-safe access to the VM snapshot name map.
    // This map tracks VM names to their corresponding snapshot names and is shared by the clone
    // and create-snapshot tasks, which may run concurrently.
    private final ConcurrentHashMap<String, String> itVmSnapshotNameMap = new ConcurrentHashMap<>();

    public OpenshiftVmOperations(OpenshiftOpsContext opsContext) {
        this.opsContext = opsContext;
        // newBuilder starts from the base client's settings, so the interceptor is added only to
        // this derived client and the apiClient held in the context is left as it was.
        final OkHttpClient tokenClient = opsContext.apiClient().newBuilder()
                .addInterceptor(new BearerTokenInterceptor(() -> {
                    // Passed as the timeout to getTokenBlocking on each fetch; it is a local
                    // inside the lambda, not a class constant.
                    final long TOKEN_TIMEOUT_MS = 5000L;
                    try {
                        return opsContext.tokenManager().getTokenBlocking(TOKEN_TIMEOUT_MS);
                    } catch (Exception e) {
                        throw new RuntimeException("Token acquisition failed", e);
                    }
                }))
                .build();

        // Create OpenShift VM service with token-dependent client
        this.vmApiService = RetrofitServiceFactory.createService(
                OpenshiftVmApi.class,
                opsContext.clientConfig(),
                tokenClient);
    }

    @Override
    public OperationHandle<CreateVmResourceResponse> clone(CloneVmRequest request) {
        // Clone is held as its concrete type because getLastTaskName is read from it, and it
        // receives the shared snapshot name map.
        final OpenshiftCloneVmTask cloneVmTask = new OpenshiftCloneVmTask(request, vmApiService, itVmSnapshotNameMap);
        // The callable yields a CompositeResult; no RetryPolicy is passed here.
        final TaskHandle<CompositeResult> handle = taskManager.submitTask(request.getRequestId(), cloneVmTask.getCallable());
        // The builder receives the handle, the name of the task's last step and the response type
        // expected from it, CreateVmResourceResponse.
        return CompositeOperationOutcomeBuilder.buildOperationHandle(handle, cloneVmTask.getLastTaskName(), CreateVmResourceResponse.class);
    }

    @Override
    public OperationHandle<GetVmResponse> get(GetVmRequest request) {
        final OpenshiftTask getVmTask = new OpenshiftGetVmTask(request, vmApiService);
        // Get is the only call submitted with RetryPolicy.noRetry(), so a failed read is not
        // retried.
        final TaskHandle<GetVmResponse> handle = taskManager.submitTask(request.getRequestId(), getVmTask.getCallable(), RetryPolicy.noRetry());
        // The plain builder is used because the handle already carries a GetVmResponse, not a
        // CompositeResult, so no step name is needed.
        return OperationOutcomeBuilder.buildOperationHandle(handle, GetVmResponse.class);
    }

    @Override
    public OperationHandle<VmOpsResponse> update(UpdateVmRequest request) {
        final OpenshiftTask updateVmTask = new OpenshiftUpdateVmTask(request, vmApiService);
        // Update also yields one VmOpsResponse directly, but unlike get it is submitted without
        // noRetry.
        final TaskHandle<VmOpsResponse> handle = taskManager.submitTask(request.getRequestId(), updateVmTask.getCallable());
        return OperationOutcomeBuilder.buildOperationHandle(handle, VmOpsResponse.class);
    }

    @Override
    public OperationHandle<VmOpsResponse> delete(DeleteVmRequest request) {
        final OpenshiftTask deleteVmTask = new OpenshiftDeleteVmTask(request, vmApiService);
        // Delete runs as a composite task, and its handle is typed as VmOpsResponse through the
        // last step's name.
        final TaskHandle<CompositeResult> handle = taskManager.submitTask(request.getRequestId(), deleteVmTask.getCallable());
        return CompositeOperationOutcomeBuilder.buildOperationHandle(handle, deleteVmTask.getLastTaskName(), VmOpsResponse.class);
    }

    @Override
    public OperationHandle<VmOpsResponse> powerOn(VmPowerRequest request) {
        // The five power methods differ only in the PowerOpType given to one task class, so adding
        // a power action means a new enum value plus a method shaped like these.
        final OpenshiftTask powerOnTask = new OpenshiftPowerOpsTask(request, vmApiService, OpenshiftPowerOpsTask.PowerOpType.POWERON);
        final TaskHandle<CompositeResult> handle = taskManager.submitTask(request.getRequestId(), powerOnTask.getCallable());
        return CompositeOperationOutcomeBuilder.buildOperationHandle(handle, powerOnTask.getLastTaskName(), VmOpsResponse.class);
    }

    @Override
    public OperationHandle<VmOpsResponse> powerOff(VmPowerRequest request) {
        // POWEROFF and SHUTDOWN are separate types, so how the two differ is decided inside the
        // task class, not here.
        final OpenshiftTask powerOffTask = new OpenshiftPowerOpsTask(request, vmApiService, OpenshiftPowerOpsTask.PowerOpType.POWEROFF);
        final TaskHandle<CompositeResult> handle = taskManager.submitTask(request.getRequestId(), powerOffTask.getCallable());
        return CompositeOperationOutcomeBuilder.buildOperationHandle(handle, powerOffTask.getLastTaskName(), VmOpsResponse.class);
    }

    @Override
    public OperationHandle<VmOpsResponse> restart(VmPowerRequest request) {
        // RESTART is passed through unchanged; the method itself does no state check on the VM.
        final OpenshiftTask restartTask = new OpenshiftPowerOpsTask(request, vmApiService, OpenshiftPowerOpsTask.PowerOpType.RESTART);
        final TaskHandle<CompositeResult> handle = taskManager.submitTask(request.getRequestId(), restartTask.getCallable());
        return CompositeOperationOutcomeBuilder.buildOperationHandle(handle, restartTask.getLastTaskName(), VmOpsResponse.class);
    }

    @Override
    public OperationHandle<VmOpsResponse> shutDown(VmPowerRequest request) {
        final OpenshiftTask shutdownTask = new OpenshiftPowerOpsTask(request, vmApiService, OpenshiftPowerOpsTask.PowerOpType.SHUTDOWN);
        final TaskHandle<CompositeResult> handle = taskManager.submitTask(request.getRequestId(), shutdownTask.getCallable());
        return CompositeOperationOutcomeBuilder.buildOperationHandle(handle, shutdownTask.getLastTaskName(), VmOpsResponse.class);
    }

    @Override
    public OperationHandle<VmOpsResponse> reset(VmPowerRequest request) {
        // RESET is distinct from RESTART and follows the same submit-and-wrap path.
        final OpenshiftTask resetTask = new OpenshiftPowerOpsTask(request, vmApiService, OpenshiftPowerOpsTask.PowerOpType.RESET);
        final TaskHandle<CompositeResult> handle = taskManager.submitTask(request.getRequestId(), resetTask.getCallable());
        return CompositeOperationOutcomeBuilder.buildOperationHandle(handle, resetTask.getLastTaskName(), VmOpsResponse.class);
    }

    @Override
    public OperationHandle<CreateVmResourceResponse> createSnapshot(CreateVmSnapshotRequest request) {
        // Create-snapshot shares itVmSnapshotNameMap with clone tasks from this same object, so a
        // name recorded by one can be read by the other; separate OpenshiftVmOperations instances
        // hold separate maps.
        final OpenshiftTask createSnapshotTask = new OpenshiftCreateSnapshotTask(request, vmApiService, itVmSnapshotNameMap);
        final TaskHandle<CompositeResult> handle = taskManager.submitTask(request.getRequestId(), createSnapshotTask.getCallable());
        return CompositeOperationOutcomeBuilder.buildOperationHandle(handle, createSnapshotTask.getLastTaskName(), CreateVmResourceResponse.class);
    }

    @Override
    public OperationHandle<VmOpsResponse> revertSnapshot(RevertVmSnapshotRequest request) {
        // Revert receives only the request and the service, not the snapshot name map.
        final OpenshiftTask revertSnapshotTask = new OpenshiftRevertSnapshotTask(request, vmApiService);
        final TaskHandle<CompositeResult> handle = taskManager.submitTask(request.getRequestId(), revertSnapshotTask.getCallable());
        return CompositeOperationOutcomeBuilder.buildOperationHandle(handle, revertSnapshotTask.getLastTaskName(), VmOpsResponse.class);
    }

    @Override
    public OperationHandle<VmOpsResponse> deleteSnapshot(DeleteVmSnapshotRequest request) {
        // Delete-snapshot also gets no snapshot name map, so entries that clone or create-snapshot
        // put there are not touched by this path.
        final OpenshiftTask deleteSnapshotTask = new OpenshiftDeleteSnapshotTask(request, vmApiService);
        final TaskHandle<CompositeResult> handle = taskManager.submitTask(request.getRequestId(), deleteSnapshotTask.getCallable());
        return CompositeOperationOutcomeBuilder.buildOperationHandle(handle, deleteSnapshotTask.getLastTaskName(), VmOpsResponse.class);
    }

}

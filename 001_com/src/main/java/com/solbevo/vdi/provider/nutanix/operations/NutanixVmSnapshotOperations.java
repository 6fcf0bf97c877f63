/*
 * Runs VM snapshot create, revert and delete as tasks. Each method wraps the matching
 * NutanixVmSnapshotOpsImpl call in a TaskCallable and submits it to TaskManager under the
 * request's id. It then converts the TaskHandle into an OperationHandle. Create returns a
 * CreateVmResourceResponse handle; revert and delete return VmOpsResponse handles.
 */
package com.solbevo.vdi.provider.nutanix.operations;

import com.solbevo.horizon.sg.xpe.lib.NutanixInterfaceFactory;
import com.solbevo.vdi.provider.api.model.request.CreateVmSnapshotRequest;
import com.solbevo.vdi.provider.api.model.request.DeleteVmSnapshotRequest;
import com.solbevo.vdi.provider.api.model.request.RevertVmSnapshotRequest;
import com.solbevo.vdi.provider.api.model.response.CreateVmResourceResponse;
import com.solbevo.vdi.provider.api.model.response.OperationHandle;
import com.solbevo.vdi.provider.api.model.response.VmOpsResponse;
import com.solbevo.vdi.provider.api.operations.VmSnapshotOperations;
import com.solbevo.vdi.provider.common.task.TaskCallable;
import com.solbevo.vdi.provider.common.task.TaskHandle;
import com.solbevo.vdi.provider.common.task.TaskManager;
import com.solbevo.vdi.provider.common.util.OperationOutcomeBuilder;
import com.solbevo.vdi.provider.nutanix.operations.impl.NutanixVmSnapshotOpsImpl;

public class NutanixVmSnapshotOperations implements VmSnapshotOperations {

    /**
     * Taken from TaskManager.getInstance() in the constructor rather than passed in.
     */
    TaskManager taskManager;
    /**
     * One impl per instance, built from the constructor's factory and shared by the three methods.
     */
    NutanixVmSnapshotOpsImpl nutanixVmSnapshotOpsImpl;

    public NutanixVmSnapshotOperations(NutanixInterfaceFactory nutanixInterfaceFactory) {
        this.taskManager = TaskManager.getInstance();
        this.nutanixVmSnapshotOpsImpl = new NutanixVmSnapshotOpsImpl(nutanixInterfaceFactory);
    }

    @Override
    public OperationHandle<CreateVmResourceResponse> createSnapshot(CreateVmSnapshotRequest request) {

        // Only captures the request. createSnapshotImpl runs when TaskManager invokes the
        // callable, and ctx is unused.
        TaskCallable<CreateVmResourceResponse> createVmSnapshot = ctx -> this.nutanixVmSnapshotOpsImpl.createSnapshotImpl(request);
        // The request id keys the task, so the request must carry one.
        final TaskHandle<CreateVmResourceResponse> taskHandle = this.taskManager.submitTask(request.getRequestId(), createVmSnapshot);
        // The result type is CreateVmResourceResponse, which differs from the other two methods.
        return OperationOutcomeBuilder.buildOperationHandle(taskHandle, CreateVmResourceResponse.class);
    }

    @Override
    public OperationHandle<VmOpsResponse> revertSnapshot(RevertVmSnapshotRequest request) {

        // revertSnapshotImpl runs only when the task is invoked.
        TaskCallable<VmOpsResponse> revertVmSnapshot = ctx -> this.nutanixVmSnapshotOpsImpl.revertSnapshotImpl(request);
        final TaskHandle<VmOpsResponse> taskHandle = this.taskManager.submitTask(request.getRequestId(), revertVmSnapshot);
        return OperationOutcomeBuilder.buildOperationHandle(taskHandle, VmOpsResponse.class);
    }

    @Override
    public OperationHandle<VmOpsResponse> deleteSnapshot(DeleteVmSnapshotRequest request) {

        // Same pattern: deleteSnapshotImpl runs inside the task, and the handle is typed
        // VmOpsResponse.
        TaskCallable<VmOpsResponse> deleteVmSnapshot = ctx -> this.nutanixVmSnapshotOpsImpl.deleteSnapshotImpl(request);
        final TaskHandle<VmOpsResponse> taskHandle = this.taskManager.submitTask(request.getRequestId(), deleteVmSnapshot);
        return OperationOutcomeBuilder.buildOperationHandle(taskHandle, VmOpsResponse.class);
    }

}

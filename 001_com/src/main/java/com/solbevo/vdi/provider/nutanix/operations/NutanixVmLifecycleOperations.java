/*
 * Runs VM clone, get, update and delete as tasks. Each method wraps the matching
 * NutanixVmLifecycleOpsImpl call in a TaskCallable and submits it to TaskManager under the
 * request's id. It then converts the TaskHandle into an OperationHandle for the response type.
 * Even the read-only get follows this path, so callers always receive a handle rather than the VM
 * data itself.
 */
package com.solbevo.vdi.provider.nutanix.operations;

import com.solbevo.horizon.sg.xpe.lib.NutanixInterfaceFactory;
import com.solbevo.vdi.provider.api.model.request.CloneVmRequest;
import com.solbevo.vdi.provider.api.model.request.DeleteVmRequest;
import com.solbevo.vdi.provider.api.model.request.GetVmRequest;
import com.solbevo.vdi.provider.api.model.request.UpdateVmRequest;
import com.solbevo.vdi.provider.api.model.response.CreateVmResourceResponse;
import com.solbevo.vdi.provider.api.model.response.GetVmResponse;
import com.solbevo.vdi.provider.api.model.response.OperationHandle;
import com.solbevo.vdi.provider.api.model.response.VmOpsResponse;
import com.solbevo.vdi.provider.api.operations.VmLifecycleOperations;
import com.solbevo.vdi.provider.common.task.TaskCallable;
import com.solbevo.vdi.provider.common.task.TaskHandle;
import com.solbevo.vdi.provider.common.task.TaskManager;
import com.solbevo.vdi.provider.common.util.OperationOutcomeBuilder;
import com.solbevo.vdi.provider.nutanix.operations.impl.NutanixVmLifecycleOpsImpl;

public class NutanixVmLifecycleOperations implements VmLifecycleOperations {

    /**
     * Taken from TaskManager.getInstance() in the constructor rather than passed in.
     */
    TaskManager taskManager;
    /**
     * One impl per instance, built from the constructor's factory and shared by all four methods.
     */
    NutanixVmLifecycleOpsImpl nutanixVmLifeCycleOpsImpl;

    public NutanixVmLifecycleOperations(NutanixInterfaceFactory nutanixInterfaceFactory) {
        this.taskManager = TaskManager.getInstance();
        this.nutanixVmLifeCycleOpsImpl = new NutanixVmLifecycleOpsImpl(nutanixInterfaceFactory);
    }

    @Override
    public OperationHandle<CreateVmResourceResponse> clone(CloneVmRequest request) {
        // Only captures the request. cloneImpl runs when TaskManager invokes the callable, and ctx
        // is unused.
        TaskCallable<CreateVmResourceResponse> cloneVm = ctx -> this.nutanixVmLifeCycleOpsImpl.cloneImpl(request);
        // The request id keys the submitted task, so the request must carry one.
        final TaskHandle<CreateVmResourceResponse> taskHandle = this.taskManager.submitTask(request.getRequestId(), cloneVm);
        return OperationOutcomeBuilder.buildOperationHandle(taskHandle, CreateVmResourceResponse.class);
    }

    @Override
    public OperationHandle<GetVmResponse> get(GetVmRequest request) {
        // get is submitted as a task like the changing operations, so its result arrives through
        // the handle, not as a direct return value.
        TaskCallable<GetVmResponse> getVm = ctx -> this.nutanixVmLifeCycleOpsImpl.getImpl(request);
        final TaskHandle<GetVmResponse> taskHandle = this.taskManager.submitTask(request.getRequestId(), getVm);
        return OperationOutcomeBuilder.buildOperationHandle(taskHandle, GetVmResponse.class);
    }

    @Override
    public OperationHandle<VmOpsResponse> update(UpdateVmRequest request) {
        // updateImpl runs inside the callable; the handle is typed VmOpsResponse, the same as
        // delete.
        TaskCallable<VmOpsResponse> updateVm = ctx -> this.nutanixVmLifeCycleOpsImpl.updateImpl(request);
        final TaskHandle<VmOpsResponse> taskHandle = this.taskManager.submitTask(request.getRequestId(), updateVm);
        return OperationOutcomeBuilder.buildOperationHandle(taskHandle, VmOpsResponse.class);
    }

    @Override
    public OperationHandle<VmOpsResponse> delete(DeleteVmRequest request) {
        // Same pattern: deleteImpl runs only when the task is invoked.
        TaskCallable<VmOpsResponse> deleteVm = ctx -> this.nutanixVmLifeCycleOpsImpl.deleteImpl(request);
        final TaskHandle<VmOpsResponse> taskHandle = this.taskManager.submitTask(request.getRequestId(), deleteVm);
        return OperationOutcomeBuilder.buildOperationHandle(taskHandle, VmOpsResponse.class);
    }
    
}

/*
 * Runs the five VM power actions as tasks: power on, power off, restart, shut down and reset. Each
 * method wraps the matching NutanixVmPowerOpsImpl call in a TaskCallable and submits it to
 * TaskManager under the request's id. It then converts the TaskHandle into an OperationHandle
 * typed VmOpsResponse. All five take the same VmPowerRequest type, so only the chosen method
 * decides which impl action runs.
 */
package com.solbevo.vdi.provider.nutanix.operations;

import com.solbevo.horizon.sg.xpe.lib.NutanixInterfaceFactory;
import com.solbevo.vdi.provider.api.model.request.VmPowerRequest;
import com.solbevo.vdi.provider.api.model.response.OperationHandle;
import com.solbevo.vdi.provider.api.model.response.VmOpsResponse;
import com.solbevo.vdi.provider.api.operations.VmPowerOperations;
import com.solbevo.vdi.provider.common.task.TaskCallable;
import com.solbevo.vdi.provider.common.task.TaskHandle;
import com.solbevo.vdi.provider.common.task.TaskManager;
import com.solbevo.vdi.provider.common.util.OperationOutcomeBuilder;
import com.solbevo.vdi.provider.nutanix.operations.impl.NutanixVmPowerOpsImpl;

public class NutanixVmPowerOperations implements VmPowerOperations {

    /**
     * Taken from TaskManager.getInstance() in the constructor rather than passed in.
     */
    TaskManager taskManager;
    /**
     * One impl per instance, built from the constructor's factory and used by all five actions.
     */
    NutanixVmPowerOpsImpl nutanixVmPowerOpsImpl;

    public NutanixVmPowerOperations(NutanixInterfaceFactory nutanixInterfaceFactory) {
        this.taskManager = TaskManager.getInstance();
        this.nutanixVmPowerOpsImpl = new NutanixVmPowerOpsImpl(nutanixInterfaceFactory);
    }

    @Override
    public OperationHandle<VmOpsResponse> powerOn(VmPowerRequest request) {
        // Only captures the request. powerOnImpl runs when TaskManager invokes the callable, and
        // ctx is unused.
        TaskCallable<VmOpsResponse> powerOnVm = ctx -> this.nutanixVmPowerOpsImpl.powerOnImpl(request);
        // The request id is the key for the submitted task and must be set before this call.
        final TaskHandle<VmOpsResponse> taskHandle = this.taskManager.submitTask(request.getRequestId(), powerOnVm);
        return OperationOutcomeBuilder.buildOperationHandle(taskHandle, VmOpsResponse.class);
    }

    @Override
    public OperationHandle<VmOpsResponse> powerOff(VmPowerRequest request) {
        // Separate from shutDown: this calls powerOffImpl, while shutDown calls shutDownImpl.
        TaskCallable<VmOpsResponse> powerOffVm = ctx -> this.nutanixVmPowerOpsImpl.powerOffImpl(request);
        final TaskHandle<VmOpsResponse> taskHandle = this.taskManager.submitTask(request.getRequestId(), powerOffVm);
        return OperationOutcomeBuilder.buildOperationHandle(taskHandle, VmOpsResponse.class);
    }

    @Override
    public OperationHandle<VmOpsResponse> restart(VmPowerRequest request) {
        // restartImpl and resetImpl are also different calls, even though both take the same
        // request type.
        TaskCallable<VmOpsResponse> restartVm = ctx -> this.nutanixVmPowerOpsImpl.restartImpl(request);
        final TaskHandle<VmOpsResponse> taskHandle = this.taskManager.submitTask(request.getRequestId(), restartVm);
        return OperationOutcomeBuilder.buildOperationHandle(taskHandle, VmOpsResponse.class);
    }

    @Override
    public OperationHandle<VmOpsResponse> shutDown(VmPowerRequest request) {
        // shutDownImpl runs inside the task, like the other actions.
        TaskCallable<VmOpsResponse> shutdownVm = ctx -> this.nutanixVmPowerOpsImpl.shutDownImpl(request);
        final TaskHandle<VmOpsResponse> taskHandle = this.taskManager.submitTask(request.getRequestId(), shutdownVm);
        return OperationOutcomeBuilder.buildOperationHandle(taskHandle, VmOpsResponse.class);
    }

    @Override
    public OperationHandle<VmOpsResponse> reset(VmPowerRequest request) {
        // reset follows the same submit-and-wrap steps, with its own impl method.
        TaskCallable<VmOpsResponse> resetVm = ctx -> this.nutanixVmPowerOpsImpl.resetImpl(request);
        final TaskHandle<VmOpsResponse> taskHandle = this.taskManager.submitTask(request.getRequestId(), resetVm);
        return OperationOutcomeBuilder.buildOperationHandle(taskHandle, VmOpsResponse.class);
    }

}

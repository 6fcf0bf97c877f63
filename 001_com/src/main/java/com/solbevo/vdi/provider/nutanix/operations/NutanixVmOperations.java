/*
 * Presents one VmOperations facade by forwarding each call to one of three handlers, grouped by
 * kind. Clone, get, update and delete go to the lifecycle handler. The five power actions go to
 * the power handler, and snapshot create, revert and delete go to the snapshot handler. No method
 * does work of its own: each returns the handler's OperationHandle unchanged, so task submission
 * and request-id keying happen inside the handlers.
 */
package com.solbevo.vdi.provider.nutanix.operations;

import com.solbevo.horizon.sg.xpe.lib.NutanixInterfaceFactory;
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

public class NutanixVmOperations implements VmOperations {
    /**
     * Receives the four lifecycle calls.
     */
    private final NutanixVmLifecycleOperations vmLifecycleOpHandler;
    
    /**
     * Receives the three snapshot calls.
     */
    private final NutanixVmSnapshotOperations vmSnapshotOpHandler;

    /**
     * Receives the five power calls.
     */
    private final NutanixVmPowerOperations vmPowerOpHandler;

    /**
     * The same factory reaches all three handlers, and each handler builds its own impl from it.
     * One facade therefore creates three separate impl objects.
     */
    public NutanixVmOperations(NutanixInterfaceFactory nutanixInterfaceFactory) {
        this.vmLifecycleOpHandler = new NutanixVmLifecycleOperations(nutanixInterfaceFactory);
        this.vmSnapshotOpHandler = new NutanixVmSnapshotOperations(nutanixInterfaceFactory);
        this.vmPowerOpHandler = new NutanixVmPowerOperations(nutanixInterfaceFactory);
    }

    @Override
    public OperationHandle<CreateVmResourceResponse> clone(CloneVmRequest request) {
        // The handle comes straight from the lifecycle handler, which has already submitted the
        // task.
        return this.vmLifecycleOpHandler.clone(request);
    }

    @Override
    public OperationHandle<GetVmResponse> get(GetVmRequest request) {
        return this.vmLifecycleOpHandler.get(request);
    }

    @Override
    public OperationHandle<VmOpsResponse> update(UpdateVmRequest request) {
        return this.vmLifecycleOpHandler.update(request);
    }

    @Override
    public OperationHandle<VmOpsResponse> delete(DeleteVmRequest request) {
        return this.vmLifecycleOpHandler.delete(request);
    }

    @Override
    public OperationHandle<VmOpsResponse> powerOn(VmPowerRequest request) {
        // Power actions all go to vmPowerOpHandler, each to the method of the same name.
        return this.vmPowerOpHandler.powerOn(request);
    }

    @Override
    public OperationHandle<VmOpsResponse> powerOff(VmPowerRequest request) {
        return this.vmPowerOpHandler.powerOff(request);
    }

    @Override
    public OperationHandle<VmOpsResponse> restart(VmPowerRequest request) {
        return this.vmPowerOpHandler.restart(request);
    }

    @Override
    public OperationHandle<VmOpsResponse> shutDown(VmPowerRequest request) {
        return this.vmPowerOpHandler.shutDown(request);
    }

    @Override
    public OperationHandle<VmOpsResponse> reset(VmPowerRequest request) {
        // reset is a separate power action, kept apart from restart.
        return this.vmPowerOpHandler.reset(request);
    }

    @Override
    public OperationHandle<CreateVmResourceResponse> createSnapshot(CreateVmSnapshotRequest request) {
        // The snapshot handler returns a CreateVmResourceResponse handle for create, and
        // VmOpsResponse handles for revert and delete.
        return this.vmSnapshotOpHandler.createSnapshot(request);
    }

    @Override
    public OperationHandle<VmOpsResponse> revertSnapshot(RevertVmSnapshotRequest request) {
        return this.vmSnapshotOpHandler.revertSnapshot(request);
    }

    @Override
    public OperationHandle<VmOpsResponse> deleteSnapshot(DeleteVmSnapshotRequest request) {
        // Last of the forwarding methods; nothing is added or changed on the way through.
        return this.vmSnapshotOpHandler.deleteSnapshot(request);
    }
}

/*
 * Creates, reverts and deletes snapshots of a single Nutanix VM, blocking until the asynchronous
 * result arrives through a per-call NutanixCallbackHandler. Each method validates the request,
 * reads the first VmSpec and wires a fresh handler into a VMOperationInterface from the shared
 * factory. It then builds the template and VM parameters, starts the operation and waits in
 * await() only when a TaskInfo with an id came back. The three operations identify the snapshot
 * differently. Create composes an id from the VM pid and the snapshot name, revert passes the
 * snapshot spec's pid, and delete passes no snapshot id and removes all snapshots.
 */
package com.solbevo.vdi.provider.nutanix.operations.impl;

import com.solbevo.horizon.sg.xpe.lib.NutanixInterfaceFactory;
import com.solbevo.horizon.sg.xpe.lib.commoninterface.operation.VMOperationInterface;
import com.solbevo.horizon.sg.xpe.model.Snapshot.Snapshots;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.api.exception.ProviderException;
import com.solbevo.vdi.provider.api.model.request.CreateVmSnapshotRequest;
import com.solbevo.vdi.provider.api.model.request.DeleteVmSnapshotRequest;
import com.solbevo.vdi.provider.api.model.request.RevertVmSnapshotRequest;
import com.solbevo.vdi.provider.api.model.response.CreateVmResourceResponse;
import com.solbevo.vdi.provider.api.model.response.OperationStatus;
import com.solbevo.vdi.provider.api.model.response.VmOpsResponse;
import com.solbevo.vdi.provider.api.model.spec.VmSpec;
import com.solbevo.vdi.provider.nutanix.common.NutanixException;
import com.solbevo.vdi.provider.nutanix.common.NutanixParamBuilder;
import com.solbevo.vdi.provider.nutanix.common.NutanixRequestValidator;
import com.vmware.horizon.sg.clouddriver.base.model.VmInfo;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.VmTemplateNutanix;
import com.vmware.horizon.sg.clouddriver.model.TaskInfo;

/**
 * VM snapshot operations for Nutanix provider using CloudDriver framework.
 * 
 * Supported operations (via VMOperationInterface):
 * - createSnapshot
 * - revertSnapshot
 * - deleteAllSnapshot
 */
public class NutanixVmSnapshotOpsImpl {
    private static final Logger log = Logger.getLogger(NutanixVmSnapshotOpsImpl.class);
    /**
     * Set once in the constructor and shared by all three methods. Each call binds its own handler
     * to the interface it obtains.
     */
    private final NutanixInterfaceFactory nutanixInterfaceFactory;

    public NutanixVmSnapshotOpsImpl(NutanixInterfaceFactory nutanixInterfaceFactory) {
        this.nutanixInterfaceFactory = nutanixInterfaceFactory;
    }

    /**
     * Create a snapshot for the VM.
     */
    public CreateVmResourceResponse createSnapshotImpl(CreateVmSnapshotRequest request) throws ProviderException {
        NutanixRequestValidator.validate(request);
        // Only the first VmSpec is used. It must exist and hold at least one snapshot spec,
        // because get(0) is also applied to its snapshot list below.
        VmSpec vmSpec = request.getVmSpecs().get(0);

        NutanixCallbackHandler callbackHandler = new NutanixCallbackHandler();
        VMOperationInterface vmOperations = nutanixInterfaceFactory.getVMOperationsInterface(callbackHandler::callback);

        VmTemplateNutanix vmTemplateNutanix = NutanixParamBuilder.buildVmTemplateNutanix(request.getVmContainerSpec());
        // Snapshot id is "{vmMoid}-{snapshotName}" when the VM id is known
        String xpeSnapshotId = vmSpec.getSnapshotSpecs().get(0).getName();
        String vmMoid = vmSpec.getPid();
        if (vmMoid != null) {
            // With pid "vm-42" and name "daily" the id becomes "vm-42-daily". With a null pid it
            // stays "daily".
            xpeSnapshotId = vmMoid + "-" + xpeSnapshotId;
        }
        // The composed id, not the raw name, goes into the VmInfo passed to the create call.
        VmInfo vmInfo = NutanixParamBuilder.buildVmInfoWithSnapshotId(vmSpec, xpeSnapshotId);

        TaskInfo taskInfo = vmOperations.createSnapshot(vmTemplateNutanix, vmInfo);

        // Without a task id no usable task was scheduled, so the method fails immediately instead
        // of blocking in await().
        if (taskInfo == null || taskInfo.id == null) {
            log.error("Invalid taskInfo returned. TaskInfo: {}", taskInfo);
            return new CreateVmResourceResponse(OperationStatus.FAILED, NutanixException.operationFailed("Failed to create snapshot"));
        }

        log.debug("CreateSnapshot scheduled. Task Info: {}", taskInfo.toString());

        NutanixCallbackHandler.CallbackResult result = callbackHandler.await();
        if (result.getStatus() == OperationStatus.SUCCEEDED) {
            // On success the created snapshot is read from the TaskInfo carried by the callback
            // result, not from the TaskInfo returned when scheduling.
            var snapshotObj = result.getTaskInfo().data;
            if (snapshotObj instanceof Snapshots.Snapshot snapshot) {
                // The caller receives the name read from the returned Snapshot, not the id
                // composed above.
                return new CreateVmResourceResponse(snapshot.getName());
            }
            // A success carrying unexpected data is still reported as FAILED, naming the actual
            // class, or "null" when no data came back.
            String actualType = snapshotObj != null ? snapshotObj.getClass().getName() : "null";
            return new CreateVmResourceResponse(OperationStatus.FAILED,
                    NutanixException.operationFailed("CreateSnapshot: Expected Snapshot but got: " + actualType));
        } else {
            String errorMsg = "Failed to create snapshot. " + result.getErrorMessage();
            log.error(errorMsg);
            // Any non-success status is passed through unchanged, and the error type decides the
            // kind of ProviderException built.
            return new CreateVmResourceResponse(result.getStatus(), NutanixException.providerException(result.getErrorType(), errorMsg));
        }
    }

    /**
     * Revert VM to a previous snapshot.
     */
    public VmOpsResponse revertSnapshotImpl(RevertVmSnapshotRequest request) throws ProviderException {
        NutanixRequestValidator.validate(request);
        VmSpec vmSpec = request.getVmSpecs().get(0);

        NutanixCallbackHandler callbackHandler = new NutanixCallbackHandler();
        VMOperationInterface vmOperations = nutanixInterfaceFactory.getVMOperationsInterface(callbackHandler::callback);

        VmTemplateNutanix vmTemplateNutanix = NutanixParamBuilder.buildVmTemplateNutanix(request.getVmContainerSpec());
        // The first snapshot spec's pid is used as the snapshot id exactly as given. Create, by
        // contrast, composes the id from the VM pid and the snapshot name.
        VmInfo vmInfo = NutanixParamBuilder.buildVmInfoWithSnapshotId(vmSpec,
                vmSpec.getSnapshotSpecs().get(0).getPid());

        TaskInfo taskInfo = vmOperations.revertSnapshot(vmTemplateNutanix, vmInfo);

        if (taskInfo == null || taskInfo.id == null) {
            log.error("Invalid taskInfo returned. TaskInfo: {}", taskInfo);
            return new VmOpsResponse(OperationStatus.FAILED, NutanixException.operationFailed("Failed to revert snapshot"));
        }

        log.debug("RevertSnapshot scheduled. Task Info: {}", taskInfo.toString());

        NutanixCallbackHandler.CallbackResult result = callbackHandler.await();
        if (result.getStatus() == OperationStatus.SUCCEEDED) {
            return new VmOpsResponse(OperationStatus.SUCCEEDED);
        } else {
            String errorMsg = "Failed to revert snapshot. " + result.getErrorMessage();
            log.error(errorMsg);
            return new VmOpsResponse(result.getStatus(), NutanixException.providerException(result.getErrorType(), errorMsg));
        }
    }

    /**
     * Delete snapshot(s) from the VM (deletes all snapshots).
     */
    public VmOpsResponse deleteSnapshotImpl(DeleteVmSnapshotRequest request) throws ProviderException {
        NutanixRequestValidator.validate(request);
        VmSpec vmSpec = request.getVmSpecs().get(0);

        NutanixCallbackHandler callbackHandler = new NutanixCallbackHandler();
        VMOperationInterface vmOperations = nutanixInterfaceFactory.getVMOperationsInterface(callbackHandler::callback);

        VmTemplateNutanix vmTemplateNutanix = NutanixParamBuilder.buildVmTemplateNutanix(request.getVmContainerSpec());
        // Plain VmInfo without a snapshot id. The call below acts on all of the VM's snapshots, so
        // the request's snapshot specs are not read here.
        VmInfo vmInfo = NutanixParamBuilder.buildVmInfo(vmSpec);

        TaskInfo taskInfo = vmOperations.deleteAllSnapshot(vmTemplateNutanix, vmInfo);

        if (taskInfo == null || taskInfo.id == null) {
            log.error("Invalid taskInfo returned. TaskInfo: {}", taskInfo);
            return new VmOpsResponse(OperationStatus.FAILED, NutanixException.operationFailed("Failed to delete snapshot"));
        }

        log.debug("DeleteSnapshot scheduled. Task Info: {}", taskInfo.toString());

        NutanixCallbackHandler.CallbackResult result = callbackHandler.await();
        // Success here covers the whole delete-all task, not a single named snapshot.
        if (result.getStatus() == OperationStatus.SUCCEEDED) {
            return new VmOpsResponse(OperationStatus.SUCCEEDED);
        } else {
            String errorMsg = "Failed to delete snapshot. " + result.getErrorMessage();
            log.error(errorMsg);
            return new VmOpsResponse(result.getStatus(), NutanixException.providerException(result.getErrorType(), errorMsg));
        }
    }
}

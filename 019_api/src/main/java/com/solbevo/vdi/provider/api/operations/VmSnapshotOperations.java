/*
 * Declares create, revert and delete for VM snapshots, each with its own request type. Create
 * returns a handle typed to CreateVmResourceResponse, the same result type VM cloning uses. Revert
 * and delete return VmOpsResponse.
 */
package com.solbevo.vdi.provider.api.operations;

import com.solbevo.vdi.provider.api.model.request.CreateVmSnapshotRequest;
import com.solbevo.vdi.provider.api.model.request.DeleteVmSnapshotRequest;
import com.solbevo.vdi.provider.api.model.request.RevertVmSnapshotRequest;
import com.solbevo.vdi.provider.api.model.response.CreateVmResourceResponse;
import com.solbevo.vdi.provider.api.model.response.OperationHandle;
import com.solbevo.vdi.provider.api.model.response.VmOpsResponse;

public interface VmSnapshotOperations {

  OperationHandle<CreateVmResourceResponse> createSnapshot(CreateVmSnapshotRequest request);

  OperationHandle<VmOpsResponse> revertSnapshot(RevertVmSnapshotRequest request);

  OperationHandle<VmOpsResponse> deleteSnapshot(DeleteVmSnapshotRequest request);
}

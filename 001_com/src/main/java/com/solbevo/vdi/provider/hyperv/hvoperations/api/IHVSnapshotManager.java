package com.solbevo.vdi.provider.hyperv.hvoperations.api;

import com.solbevo.vdi.provider.api.model.response.CreateVmResourceResponse;
import com.solbevo.vdi.provider.api.model.response.OperationHandle;
import com.solbevo.vdi.provider.api.model.response.VmOpsResponse;
import com.solbevo.vdi.provider.hyperv.common.HVOperationSpecs;

import lombok.NonNull;

/**
 * Interface for managing Hyper-V VM snapshots. Provides methods for creating,
 * reverting to, and deleting VM snapshots.
 */
public interface IHVSnapshotManager {

  /**
   * Deletes all snapshots associated with a virtual machine identified by its VM ID.
   *
   * @param packetConfig the packet configuration containing VM ID for snapshot deletion
   * @return an OperationHandle containing the VmOpsResponse with the deletion result
   */
  OperationHandle<VmOpsResponse> deleteAllSnapshotByVmId(@NonNull HVOperationSpecs packetConfig);

  /**
   * Creates a new snapshot of a virtual machine with the specified configuration.
   *
   * @param packetConfig the packet configuration containing VM ID and snapshot details
   * @return an OperationHandle containing the CreateVmResourceResponse with snapshot creation
   *     result
   */
  OperationHandle<CreateVmResourceResponse> createSnapshotByVmId(
      @NonNull HVOperationSpecs packetConfig);

  /**
   * Reverts a virtual machine to a snapshot.
   *
   * @param packetConfig the packet configuration identifying the snapshot
   * @return an OperationHandle containing the VmOpsResponse with the revert result
   */
  OperationHandle<VmOpsResponse> revertToSnapshotById(@NonNull HVOperationSpecs packetConfig);
}

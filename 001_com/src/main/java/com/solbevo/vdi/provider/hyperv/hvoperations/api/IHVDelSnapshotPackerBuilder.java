package com.solbevo.vdi.provider.hyperv.hvoperations.api;

import com.solbevo.vdi.provider.api.exception.ProviderException;
import com.solbevo.vdi.provider.hyperv.common.HVOperationContext;
import com.solbevo.vdi.provider.hyperv.common.HVOperationSpecs;

import lombok.NonNull;

/**
 * Specialized builder interface for Hyper-V snapshot deletion operation specs.
 */
public interface IHVDelSnapshotPackerBuilder {

  /**
   * Builds delete all snapshots chain from the specified snapshot ID
   *
   * @param context The HV operation context containing execution environment
   * @param vmName The name of the VM containing the snapshot
   * @param snapshotId The ID of the snapshot to delete
   * @return operation specs configured for deletion
   * @throws ProviderException if building the operation specs fails
   */
  HVOperationSpecs buildDeleteAllSnapshotsChain(@NonNull HVOperationContext context, @NonNull String vmName, @NonNull String snapshotId) throws ProviderException;
}

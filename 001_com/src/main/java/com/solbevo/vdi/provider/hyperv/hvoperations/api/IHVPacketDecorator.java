package com.solbevo.vdi.provider.hyperv.hvoperations.api;

import com.solbevo.vdi.provider.api.exception.ProviderException;
import com.solbevo.vdi.provider.api.model.request.CloneVmRequest;
import com.solbevo.vdi.provider.api.model.request.CreateTemplateRequest;
import com.solbevo.vdi.provider.api.model.request.CreateVmSnapshotRequest;
import com.solbevo.vdi.provider.api.model.request.DeleteTemplateRequest;
import com.solbevo.vdi.provider.api.model.request.DeleteVmRequest;
import com.solbevo.vdi.provider.api.model.request.DeleteVmSnapshotRequest;
import com.solbevo.vdi.provider.api.model.request.GetVmRequest;
import com.solbevo.vdi.provider.api.model.request.RevertVmSnapshotRequest;
import com.solbevo.vdi.provider.api.model.request.VmPowerRequest;
import com.solbevo.vdi.provider.hyperv.common.HVOperationContext;
import com.solbevo.vdi.provider.hyperv.common.HVOperationSpecs;
import com.solbevo.vdi.provider.hyperv.common.HVOperationType;

/**
 * Common interface for mapping provider requests to Hyper-V operation specs
 */
public interface IHVPacketDecorator {

  /**
   * Creates operation specs for fetching VM data
   *
   * @param request The VM data fetch request
   * @return operation specs configured for VM information retrieval
   * @throws ProviderException if mapping fails
   */
  HVOperationSpecs mapGetVmRequestToOperationSpecs(GetVmRequest request) throws ProviderException;

  /**
   * Creates operation specs for snapshot creation
   *
   * @param request The snapshot creation request
   * @return operation specs configured for snapshot creation
   * @throws ProviderException if mapping fails
   */
  HVOperationSpecs mapCreateSnapshotRequestToOperationSpecs(CreateVmSnapshotRequest request)
      throws ProviderException;

  /**
   * Creates operation specs for snapshot revert
   *
   * @param request The snapshot revert request
   * @return operation specs configured for snapshot revert
   * @throws ProviderException if mapping fails
   */
  HVOperationSpecs mapRevertSnapshotRequestToOperationSpecs(RevertVmSnapshotRequest request)
      throws ProviderException;

  /**
   * Creates operation specs for deleting all snapshots, or only the requested one when the
   * request does not ask to delete all
   *
   * @param context The HV operation context
   * @param request The delete snapshot request
   * @return operation specs configured for the snapshot deletion
   * @throws ProviderException if mapping fails
   */
  HVOperationSpecs mapDeleteAllSnapshotsRequestToOperationSpecs(
      HVOperationContext context, DeleteVmSnapshotRequest request) throws ProviderException;

  /**
   * Creates operation specs for VM power operations
   *
   * @param request The VM power operation request
   * @param operationType The power operation type
   * @return operation specs for the power operation
   * @throws ProviderException if mapping fails
   */
  HVOperationSpecs mapVmPowerRequestToOperationSpecs(
      VmPowerRequest request, HVOperationType operationType) throws ProviderException;

  /**
   * Creates operation specs for VM deletion
   *
   * @param request The VM delete request
   * @return operation specs configured for VM deletion
   * @throws ProviderException if mapping fails
   */
  HVOperationSpecs mapDeleteVmRequestToOperationSpecs(DeleteVmRequest request)
      throws ProviderException;

  /**
   * Creates operation specs for VM cloning
   *
   * @param request The VM clone request
   * @return operation specs configured for VM cloning
   * @throws ProviderException if mapping fails
   */
  HVOperationSpecs mapCloneVmRequestToOperationSpecs(CloneVmRequest request)
      throws ProviderException;

  /**
   * Creates operation specs for template creation
   *
   * @param request The template creation request
   * @return operation specs configured for template creation
   * @throws ProviderException if mapping fails
   */
  HVOperationSpecs mapCreateTemplateRequestToOperationSpecs(CreateTemplateRequest request)
      throws ProviderException;

  /**
   * Creates operation specs for template deletion
   *
   * @param request The template deletion request
   * @return operation specs configured for template deletion
   * @throws ProviderException if mapping fails
   */
  HVOperationSpecs mapDeleteTemplateRequestToOperationSpecs(DeleteTemplateRequest request)
      throws ProviderException;
}

package com.solbevo.vdi.provider.hyperv.hvoperations.api;

import com.solbevo.vdi.provider.api.model.request.GetVmRequest;
import com.solbevo.vdi.provider.api.model.response.CreateResourcesResponse;
import com.solbevo.vdi.provider.api.model.response.CreateVmResourceResponse;
import com.solbevo.vdi.provider.api.model.response.GetVmResponse;
import com.solbevo.vdi.provider.api.model.response.OperationHandle;
import com.solbevo.vdi.provider.api.model.response.ProviderOpsResponse;
import com.solbevo.vdi.provider.api.model.response.VmOpsResponse;
import com.solbevo.vdi.provider.hyperv.common.HVOperationSpecs;

import lombok.NonNull;

/**
 * Interface for managing HyperV virtual machines including clone, delete, and metadata retrieval
 * operations.
 */
public interface IHVVMManager {

  /**
   * Fetches metadata for a specific virtual machine by its ID.
   *
   * @param packetConfig the request containing the VM ID
   * @return an OperationHandle containing the GetVmResponse with VM metadata
   */
  OperationHandle<GetVmResponse> getVMInfoById(@NonNull GetVmRequest packetConfig);

  /**
   * Clones a virtual machine template to create a new virtual machine.
   *
   * @param packetConfig the operation specifications for cloning
   * @return an OperationHandle containing the created VM resource response
   */
  OperationHandle<CreateVmResourceResponse> cloneTemplateToVM(
      @NonNull HVOperationSpecs packetConfig);

  /**
   * Converts a virtual machine to a template by its ID.
   *
   * @param packetConfig the operation specifications containing the VM ID
   * @return an OperationHandle containing the created resources response
   */
  OperationHandle<CreateResourcesResponse> convertVMToTemplate(
      @NonNull HVOperationSpecs packetConfig);

  /**
   * Deletes a virtual machine by its ID.
   *
   * @param packetConfig the operation specifications containing the VM ID
   * @return an OperationHandle containing the VM operation response
   */
  OperationHandle<VmOpsResponse> deleteVM(@NonNull HVOperationSpecs packetConfig);

  /**
   * Deletes a template by its ID.
   *
   * @param packetConfig the operation specifications containing the template ID
   * @return an OperationHandle containing the provider operation response
   */
  OperationHandle<ProviderOpsResponse> deleteTemplate(@NonNull HVOperationSpecs packetConfig);
}

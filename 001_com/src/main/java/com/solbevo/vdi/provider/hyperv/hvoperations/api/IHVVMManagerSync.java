package com.solbevo.vdi.provider.hyperv.hvoperations.api;

import com.solbevo.vdi.provider.api.model.request.GetVmRequest;
import com.solbevo.vdi.provider.api.model.response.GetVmResponse;
import com.solbevo.vdi.provider.api.model.response.OperationHandle;
import com.solbevo.vdi.provider.hyperv.powershell.impl.HVExecutors;

import lombok.NonNull;

/**
 * Sync version of VM management interface that runs on explicitly given executors.
 */
public interface IHVVMManagerSync {
  /**
   * Fetches metadata for a specific virtual machine by its ID on specified executors.
   *
   * @param packetConfig the request containing the VM ID
   * @param executors the executors to run the operation on
   * @return an OperationHandle containing the GetVmResponse with VM metadata
   */
  OperationHandle<GetVmResponse> fetchVMInfoById(@NonNull GetVmRequest packetConfig, @NonNull HVExecutors executors);
}

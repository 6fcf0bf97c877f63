/*
 * Declares clone, get, update and delete for VMs, each with its own request type and each
 * returning an OperationHandle. Even get returns a handle, typed to GetVmResponse. Clone yields
 * CreateVmResourceResponse, and update and delete share VmOpsResponse.
 */
package com.solbevo.vdi.provider.api.operations;

import com.solbevo.vdi.provider.api.model.request.CloneVmRequest;
import com.solbevo.vdi.provider.api.model.request.DeleteVmRequest;
import com.solbevo.vdi.provider.api.model.request.GetVmRequest;
import com.solbevo.vdi.provider.api.model.request.UpdateVmRequest;
import com.solbevo.vdi.provider.api.model.response.CreateVmResourceResponse;
import com.solbevo.vdi.provider.api.model.response.GetVmResponse;
import com.solbevo.vdi.provider.api.model.response.OperationHandle;
import com.solbevo.vdi.provider.api.model.response.VmOpsResponse;

public interface VmLifecycleOperations {

  OperationHandle<CreateVmResourceResponse> clone(CloneVmRequest request);

  OperationHandle<GetVmResponse> get(GetVmRequest request);

  OperationHandle<VmOpsResponse> update(UpdateVmRequest request);

  OperationHandle<VmOpsResponse> delete(DeleteVmRequest request);

}

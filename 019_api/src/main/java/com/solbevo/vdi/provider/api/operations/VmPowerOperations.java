/*
 * Declares five power actions that all take the same VmPowerRequest and return an OperationHandle
 * typed to VmOpsResponse. One request shape serves on, off, restart, shut down and reset.
 */
package com.solbevo.vdi.provider.api.operations;

import com.solbevo.vdi.provider.api.model.request.VmPowerRequest;
import com.solbevo.vdi.provider.api.model.response.OperationHandle;
import com.solbevo.vdi.provider.api.model.response.VmOpsResponse;

public interface VmPowerOperations {

  OperationHandle<VmOpsResponse> powerOn(VmPowerRequest request);

  OperationHandle<VmOpsResponse> powerOff(VmPowerRequest request);

  OperationHandle<VmOpsResponse> restart(VmPowerRequest request);

  OperationHandle<VmOpsResponse> shutDown(VmPowerRequest request);

  OperationHandle<VmOpsResponse> reset(VmPowerRequest request);
}

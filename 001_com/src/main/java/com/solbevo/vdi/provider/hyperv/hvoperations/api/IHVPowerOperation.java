package com.solbevo.vdi.provider.hyperv.hvoperations.api;

import com.solbevo.vdi.provider.api.model.response.OperationHandle;
import com.solbevo.vdi.provider.api.model.response.VmOpsResponse;
import com.solbevo.vdi.provider.hyperv.common.HVOperationSpecs;

import lombok.NonNull;

/**
 * Interface for VM power management operations in Hyper-V environment. Provides methods for starting,
 * stopping and rebooting virtual machines.
 */
public interface IHVPowerOperation {

  /**
   * Powers on a virtual machine identified by its VM ID.
   *
   * @param packetConfig the specifications for the power-on operation
   * @return an OperationHandle containing the VmOpsResponse with the power-on result
   */
  OperationHandle<VmOpsResponse> powerOnVmById(@NonNull HVOperationSpecs packetConfig);

  /**
   * Shuts down a virtual machine gracefully using soft shutdown method.
   *
   * @param packetConfig the specifications for the soft shutdown operation
   * @return an OperationHandle containing the VmOpsResponse with the shutdown result
   */
  OperationHandle<VmOpsResponse> softShutDownVmById(@NonNull HVOperationSpecs packetConfig);

  /**
   * Forcefully shuts down a virtual machine using hard shutdown method.
   *
   * @param packetConfig the specifications for the force shutdown operation
   * @return an OperationHandle containing the VmOpsResponse with the shutdown result
   */
  OperationHandle<VmOpsResponse> forceShutDownVmById(@NonNull HVOperationSpecs packetConfig);

  /**
   * Reboots a virtual machine gracefully using soft reboot method.
   *
   * @param packetConfig the specifications for the soft reboot operation
   * @return an OperationHandle containing the VmOpsResponse with the reboot result
   */
  OperationHandle<VmOpsResponse> softRebootVmById(@NonNull HVOperationSpecs packetConfig);

  /**
   * Forcefully reboots a virtual machine using hard reboot method.
   *
   * @param packetConfig the specifications for the hard reboot operation
   * @return an OperationHandle containing the VmOpsResponse with the reboot result
   */
  OperationHandle<VmOpsResponse> hardRebootVmById(@NonNull HVOperationSpecs packetConfig);
}

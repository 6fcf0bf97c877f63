package com.solbevo.vdi.provider.hyperv.hvoperations.api;

import com.solbevo.vdi.provider.hyperv.common.HVOperationSpecs;
import com.solbevo.vdi.provider.hyperv.powershell.impl.HVExecutors;

import lombok.NonNull;

/**
 * Existence checks for templates and VMs. Both methods take the executors explicitly and return
 * operation specs, not an OperationHandle.
 */
public interface IHVResourceInfoExtractor {

  /**
   * Fetches template information for template existence checking.
   *
   * @param operationSpecs the operation specifications identifying the template
   * @param hvExecutors the executors to run the operation on
   * @return operation result containing template information or failure
   */
  HVOperationSpecs getTemplateInfoForTesting(
          @NonNull HVOperationSpecs operationSpecs,
          @NonNull HVExecutors hvExecutors);

  /**
   * Fetches VM information for VM existence checking.
   *
   * @param operationSpecs the operation specifications identifying the VM
   * @param hvExecutors the executors to run the operation on
   * @return operation result containing VM information or failure
   */
  public HVOperationSpecs getVmInfoForTesting(
          @NonNull HVOperationSpecs operationSpecs, @NonNull HVExecutors hvExecutors);


}

package com.solbevo.vdi.provider.gdc.model;

import lombok.Getter;
import lombok.Setter;

/**
 * Compute settings of a VM, holding the virtual machine type.
 */
@Getter
@Setter
public class GdcVirtualMachineComputeSpec {

  /**
   * Holds the machine type name as text; no validation happens here.
   */
  private String virtualMachineType;
}

package com.solbevo.vdi.provider.gdc.model;

import lombok.Getter;
import lombok.Setter;

/**
 * Represents the source of a VirtualMachineImageImport.
 * References an existing VirtualMachineDisk.
 */
@Getter
@Setter
public class GdcVirtualMachineImageImportSource {

  /**
   * Reuses the VM disk reference type, so the source is a disk.
   */
  private GdcVirtualMachineDiskRef diskRef;
}

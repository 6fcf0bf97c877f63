package com.solbevo.vdi.provider.gdc.model;

import lombok.Getter;
import lombok.Setter;

/**
 * Represents a disk attachment of a VM.
 * Defines which disk is attached to the VM and whether it is the boot disk.
 */
@Getter
@Setter
public class GdcVirtualMachineDiskAttachment {

  private GdcVirtualMachineDiskRef virtualMachineDiskRef;
  /**
   * Boxed Boolean; getBootDiskName treats a null boot flag as false.
   */
  private Boolean boot;
  private Boolean autoDelete;
}

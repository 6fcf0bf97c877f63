package com.solbevo.vdi.provider.gdc.model;

import lombok.Getter;
import lombok.Setter;

/**
 * Represents the source of a VirtualMachineDisk.
 * Contains the image reference used as the base for the disk.
 */
@Getter
@Setter
public class GdcVirtualMachineDiskSource {

  /**
   * Null unless set, so readers must check before following it.
   */
  private GdcVirtualMachineDiskSourceImage image;
}

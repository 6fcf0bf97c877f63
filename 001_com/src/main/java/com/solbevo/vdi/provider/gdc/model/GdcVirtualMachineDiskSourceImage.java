package com.solbevo.vdi.provider.gdc.model;

import lombok.Getter;
import lombok.Setter;

/**
 * Represents the image reference used as the base for a VirtualMachineDisk.
 */
@Getter
@Setter
public class GdcVirtualMachineDiskSourceImage {

  private String name;
  /**
   * Name and namespace together identify the image; neither is validated here.
   */
  private String namespace;
}

package com.solbevo.vdi.provider.gdc.model;

import lombok.Getter;
import lombok.Setter;

/**
 * Represents the spec of a VirtualMachineDisk custom resource.
 * Defines the disk source image, size, and storage type.
 */
@Getter
@Setter
public class GdcVirtualMachineDiskSpec {

  private GdcVirtualMachineDiskSource source;
  /**
   * Size is kept as raw text; no unit parsing happens here.
   */
  private String size;
  private String type;
}

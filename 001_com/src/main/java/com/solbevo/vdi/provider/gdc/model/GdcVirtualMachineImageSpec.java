package com.solbevo.vdi.provider.gdc.model;

import lombok.Getter;
import lombok.Setter;

/**
 * Represents the spec of a VirtualMachineImage custom resource.
 */
@Getter
@Setter
public class GdcVirtualMachineImageSpec {

  /**
   * Minimum disk size is kept as text; no unit conversion is done.
   */
  private String minimumDiskSize;
  private GdcOperatingSystemInfo operatingSystem;
}

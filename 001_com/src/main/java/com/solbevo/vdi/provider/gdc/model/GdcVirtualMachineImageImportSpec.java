package com.solbevo.vdi.provider.gdc.model;

import lombok.Getter;
import lombok.Setter;

/**
 * Represents the spec of a VirtualMachineImageImport custom resource.
 * Defines the source (a VirtualMachineDisk reference) and image metadata.
 */
@Getter
@Setter
public class GdcVirtualMachineImageImportSpec {

  /**
   * Both parts are plain fields with no defaults, so either may be null.
   */
  private GdcVirtualMachineImageImportSource source;
  private GdcVirtualMachineImageImportImageMetadata imageMetadata;
}

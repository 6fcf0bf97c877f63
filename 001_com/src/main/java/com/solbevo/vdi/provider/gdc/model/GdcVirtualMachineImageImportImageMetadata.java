package com.solbevo.vdi.provider.gdc.model;

import lombok.Getter;
import lombok.Setter;

/**
 * Represents the image metadata within a VirtualMachineImageImport spec.
 */
@Getter
@Setter
public class GdcVirtualMachineImageImportImageMetadata {

  private String name;
  private String operatingSystem;
  /**
   * Kept as text, like the disk spec size, and never parsed here.
   */
  private String minimumDiskSize;
}

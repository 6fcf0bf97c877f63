package com.solbevo.vdi.provider.gdc.model;

import lombok.Getter;
import lombok.Setter;

/**
 * Reference to a GDC virtual machine disk by name.
 */
@Getter
@Setter
public class GdcVirtualMachineDiskRef {
  private String name;
}

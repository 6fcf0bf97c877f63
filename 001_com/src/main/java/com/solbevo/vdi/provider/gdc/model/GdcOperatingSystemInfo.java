package com.solbevo.vdi.provider.gdc.model;

import lombok.Getter;
import lombok.Setter;

/**
 * Operating system a GDC virtual machine image carries, by name.
 */
@Getter
@Setter
public class GdcOperatingSystemInfo {
  private String name;
}

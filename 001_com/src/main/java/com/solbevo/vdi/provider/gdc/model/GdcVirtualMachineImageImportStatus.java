package com.solbevo.vdi.provider.gdc.model;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Represents the status of a VirtualMachineImageImport custom resource.
 */
@Getter
@Setter
public class GdcVirtualMachineImageImportStatus {

  /**
   * Null when no status was reported; isReady treats that as not ready.
   */
  private List<GdcStatusCondition> conditions;
}

package com.solbevo.vdi.provider.gdc.model;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Represents the status of a VirtualMachineDisk custom resource.
 */
@Getter
@Setter
public class GdcVirtualMachineDiskStatus {

  /**
   * Phase is not read by isReady; only the conditions decide readiness.
   */
  private String phase;
  private List<GdcStatusCondition> conditions;
}

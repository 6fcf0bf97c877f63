package com.solbevo.vdi.provider.gdc.model;

import lombok.Getter;
import lombok.Setter;

/**
 * Represents a condition for GDC VM and other resources.
 */
@Getter
@Setter
public class GdcStatusCondition {

  private String type;
  /**
   * Status is text; the readiness checks here compare it with "True" exactly.
   */
  private String status;
  private String reason;
  private String message;
}

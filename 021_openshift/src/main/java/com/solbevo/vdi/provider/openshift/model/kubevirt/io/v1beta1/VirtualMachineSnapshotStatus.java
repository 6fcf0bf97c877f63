/*
 * Jackson model of a snapshot's reported state, with phase, times, names and the shared Condition
 * list.
 */
package com.solbevo.vdi.provider.openshift.model.kubevirt.io.v1beta1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import java.util.ArrayList;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Status of a snapshot: its phase, readiness and conditions.
 */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class VirtualMachineSnapshotStatus {
  private String phase;
  /**
   * A primitive boolean: it reads false when the JSON omits it, and it is always written, since
   * NON_NULL drops only null values.
   */
  private boolean readyToUse;
  private String creationTime;
  private String sourceUID;
  private String virtualMachineSnapshotContentName;
  private ArrayList<Condition> conditions;
}

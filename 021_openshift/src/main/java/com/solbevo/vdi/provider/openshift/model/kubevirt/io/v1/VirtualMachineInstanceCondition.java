/*
 * Jackson model of one condition on a running instance. All six fields, times included, are plain
 * strings kept as the server sent them, so checking status or a time means comparing or parsing
 * text.
 */
package com.solbevo.vdi.provider.openshift.model.kubevirt.io.v1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A condition of a running VM instance (type, status True/False, reason).
 */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class VirtualMachineInstanceCondition {
  private String type;
  private String status;
  private String reason;
  private String message;
  private String lastTransitionTime;
  private String lastProbeTime;
}

/*
 * Jackson model of a status condition, shared by the clone, restore and snapshot statuses. Every
 * field, times included, is a plain string holding the text the server sent, so comparisons are on
 * text.
 */
package com.solbevo.vdi.provider.openshift.model.kubevirt.io.v1beta1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A status condition (type, status True/False, reason, message).
 */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Condition {
  private String type;
  private String status;
  private String reason;
  private String message;
  private String lastTransitionTime;
  private String lastProbeTime;
}

/*
 * Jackson model of a VM spec. running and runStrategy are separate fields, and instancetype,
 * preference and the data volume templates stay generic maps, while template carries the typed
 * instance spec. Null fields, an unset running flag among them, are omitted when written.
 */
package com.solbevo.vdi.provider.openshift.model.kubevirt.io.v1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import java.util.ArrayList;
import java.util.Map;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Spec of a VM: run strategy, instance type and preference, and the instance template.
 */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class VirtualMachineSpec {
  private Boolean running;
  private String runStrategy;
  private Map<String, Object> instancetype;
  private Map<String, Object> preference;
  private VirtualMachineInstanceTemplateSpec template;
  private ArrayList<Map<String, Object>> dataVolumeTemplates;
}

/*
 * Jackson model of a KubeVirt VM domain. cpu uses the custom CPUTopology type, and memory and
 * devices have typed models. Machine, firmware, features and resources stay generic maps holding
 * whatever keys the JSON carries, since unknown-property skipping applies only to typed classes.
 */
package com.solbevo.vdi.provider.openshift.model.kubevirt.io.v1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import java.util.Map;
import com.solbevo.vdi.provider.openshift.model.custom.CPUTopology;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The VM domain: CPU, memory, devices and the rest of the machine.
 */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DomainSpec {
  private CPUTopology cpu;
  private Memory memory;
  private Devices devices;
  private Map<String, Object> machine;
  private Map<String, Object> firmware;
  private Map<String, Object> features;
  private Map<String, Object> resources;
}

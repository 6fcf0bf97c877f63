/*
 * Jackson model of an instance spec, used both by VirtualMachineInstance and inside a VM's
 * template. Domain and networks are typed, volumes stay generic maps, and a null nodeSelector or
 * grace period is left out when written.
 */
package com.solbevo.vdi.provider.openshift.model.kubevirt.io.v1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import java.util.ArrayList;
import java.util.Map;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Spec of a VM instance: its domain, networks and volumes.
 */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class VirtualMachineInstanceSpec {
  private DomainSpec domain;
  private ArrayList<Network> networks;
  private ArrayList<Map<String, Object>> volumes;
  private Map<String, String> nodeSelector;
  private Integer terminationGracePeriodSeconds;
}

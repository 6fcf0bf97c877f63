/*
 * Jackson model of the state a running instance reports: phase and node name as text, plus typed
 * lists of conditions and network interfaces. A list missing from the JSON stays null rather than
 * empty, so callers must check before iterating.
 */
package com.solbevo.vdi.provider.openshift.model.kubevirt.io.v1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import java.util.ArrayList;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Status of a running VM instance: its phase, conditions and interfaces.
 */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class VirtualMachineInstanceStatus {
  private String phase;
  private String nodeName;
  private ArrayList<VirtualMachineInstanceCondition> conditions;
  private ArrayList<VirtualMachineInstanceNetworkInterface> interfaces;
}

/*
 * Jackson model of a VM's reported state. created and ready are Boolean wrappers that stay null
 * when the JSON lacks them, and conditions are kept as generic maps rather than a typed condition
 * class.
 */
package com.solbevo.vdi.provider.openshift.model.kubevirt.io.v1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import java.util.ArrayList;
import java.util.Map;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Status of a VM; printableStatus is the one-word state (Running, Stopped, ...).
 */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class VirtualMachineStatus {
  private String printableStatus;
  private Boolean created;
  private Boolean ready;
  private ArrayList<Map<String, Object>> conditions;
}

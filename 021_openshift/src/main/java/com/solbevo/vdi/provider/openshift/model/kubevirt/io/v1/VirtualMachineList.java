/*
 * Jackson model of a VM list response. Only apiVersion, kind and items are bound, other top-level
 * properties are skipped, and an items array absent from the JSON leaves the field null.
 */
package com.solbevo.vdi.provider.openshift.model.kubevirt.io.v1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import java.util.ArrayList;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A list of KubeVirt virtual machines.
 */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class VirtualMachineList {
  private String apiVersion;
  private String kind;
  private ArrayList<VirtualMachine> items;
}

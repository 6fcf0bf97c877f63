/*
 * Jackson model of a KubeVirt VirtualMachine: metadata, the desired VirtualMachineSpec and the
 * reported VirtualMachineStatus. Null fields are left out when it is written, and unknown
 * properties are skipped when it is read, so partial server answers still bind.
 */
package com.solbevo.vdi.provider.openshift.model.kubevirt.io.v1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.solbevo.vdi.provider.openshift.model.k8s.io.apimachinery.pkg.apis.meta.v1.ObjectMeta;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A KubeVirt virtual machine (kubevirt.io/v1 VirtualMachine).
 */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class VirtualMachine {
  private String apiVersion;
  private String kind;
  private ObjectMeta metadata;
  private VirtualMachineSpec spec;
  private VirtualMachineStatus status;
}

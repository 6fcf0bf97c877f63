/*
 * Jackson model of the instance template inside a VM spec. It pairs ObjectMeta with the same
 * VirtualMachineInstanceSpec a running instance uses, so template and instance share one domain
 * and network model.
 */
package com.solbevo.vdi.provider.openshift.model.kubevirt.io.v1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.solbevo.vdi.provider.openshift.model.k8s.io.apimachinery.pkg.apis.meta.v1.ObjectMeta;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The template a VM starts its instances from.
 */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class VirtualMachineInstanceTemplateSpec {
  private ObjectMeta metadata;
  private VirtualMachineInstanceSpec spec;
}

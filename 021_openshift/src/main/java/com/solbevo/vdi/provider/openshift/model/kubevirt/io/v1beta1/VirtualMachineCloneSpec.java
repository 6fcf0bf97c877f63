package com.solbevo.vdi.provider.openshift.model.kubevirt.io.v1beta1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.solbevo.vdi.provider.openshift.model.k8s.io.api.core.v1.TypedLocalObjectReference;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Spec of a clone: the source VM or snapshot and the target VM.
 */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class VirtualMachineCloneSpec {
  private TypedLocalObjectReference source;
  private TypedLocalObjectReference target;
}

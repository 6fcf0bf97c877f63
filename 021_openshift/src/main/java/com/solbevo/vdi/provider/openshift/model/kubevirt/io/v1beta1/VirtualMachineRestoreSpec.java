package com.solbevo.vdi.provider.openshift.model.kubevirt.io.v1beta1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.solbevo.vdi.provider.openshift.model.k8s.io.api.core.v1.TypedLocalObjectReference;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Spec of a restore: the target VM and the snapshot to restore it from.
 */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class VirtualMachineRestoreSpec {
  private TypedLocalObjectReference target;
  private String virtualMachineSnapshotName;
}

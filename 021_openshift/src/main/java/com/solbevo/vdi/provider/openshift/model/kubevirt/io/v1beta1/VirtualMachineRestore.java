/*
 * Jackson model of a KubeVirt restore. Its spec names the target VM through
 * TypedLocalObjectReference and the snapshot by name, and its status reports complete, restoreTime
 * and the shared Condition list. Null fields are left out when written; unknown ones are skipped
 * when read.
 */
package com.solbevo.vdi.provider.openshift.model.kubevirt.io.v1beta1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.solbevo.vdi.provider.openshift.model.k8s.io.apimachinery.pkg.apis.meta.v1.ObjectMeta;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A KubeVirt restore of a VM from a snapshot (snapshot.kubevirt.io/v1beta1 VirtualMachineRestore).
 */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class VirtualMachineRestore {
  private String apiVersion;
  private String kind;
  private ObjectMeta metadata;
  private VirtualMachineRestoreSpec spec;
  private VirtualMachineRestoreStatus status;
}

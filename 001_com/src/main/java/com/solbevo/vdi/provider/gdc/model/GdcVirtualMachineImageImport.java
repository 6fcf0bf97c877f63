package com.solbevo.vdi.provider.gdc.model;

import io.kubernetes.client.common.KubernetesObject;
import io.kubernetes.client.openapi.models.V1ObjectMeta;

import lombok.Getter;
import lombok.Setter;

/**
 * Represents a VirtualMachineImageImport custom resource, which imports an image
 * from a VirtualMachineDisk reference.
 */
@Getter
@Setter
public class GdcVirtualMachineImageImport implements KubernetesObject {

  private String apiVersion;
  private String kind;
  private V1ObjectMeta metadata;
  private GdcVirtualMachineImageImportSpec spec;
  private GdcVirtualMachineImageImportStatus status;

  /**
   * Returns true if the import has a Ready condition with status "True".
   */
  public boolean isReady() {
    // Unlike the disk check, any reason is accepted; only type Ready with status True matters.
    // Missing status or conditions returns false.
    if (status != null && status.getConditions() != null) {
      return status.getConditions().stream().anyMatch(
          c -> "Ready".equals(c.getType()) && "True".equals(c.getStatus()));
    }
    return false;
  }
}

/*
 * Models a VirtualMachineDisk object with its spec and status, and derives disk readiness from the
 * status conditions list.
 */
package com.solbevo.vdi.provider.gdc.model;

import io.kubernetes.client.common.KubernetesObject;
import io.kubernetes.client.openapi.models.V1ObjectMeta;

import lombok.Getter;
import lombok.Setter;

/**
 * Represents a VirtualMachineDisk custom resource.
 */
@Getter
@Setter
public class GdcVirtualMachineDisk implements KubernetesObject {

  private String apiVersion;
  private String kind;
  private V1ObjectMeta metadata;
  private GdcVirtualMachineDiskSpec spec;
  private GdcVirtualMachineDiskStatus status;

  /**
   * Returns true if this disk is ready (Ready=True with StorageBackendReady reason).
   */
  public boolean isReady() {
    if (status != null && status.getConditions() != null) {
      // One matching entry is enough, but a Ready=True condition with any other reason does not
      // count as ready.
      return status.getConditions().stream().anyMatch(c -> "Ready".equals(c.getType())
          && "True".equals(c.getStatus()) && "StorageBackendReady".equals(c.getReason()));
    }
    // A missing status or condition list means not ready, not an error.
    return false;
  }
}

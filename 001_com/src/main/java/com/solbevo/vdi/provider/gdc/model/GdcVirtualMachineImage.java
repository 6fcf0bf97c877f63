/*
 * Holds a VirtualMachineImage object's apiVersion, kind, metadata and spec as a KubernetesObject;
 * it has no status field, unlike the disk and import models.
 */
package com.solbevo.vdi.provider.gdc.model;

import io.kubernetes.client.common.KubernetesObject;
import io.kubernetes.client.openapi.models.V1ObjectMeta;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class GdcVirtualMachineImage implements KubernetesObject {

  private String apiVersion;
  private String kind;
  private V1ObjectMeta metadata;
  private GdcVirtualMachineImageSpec spec;
}

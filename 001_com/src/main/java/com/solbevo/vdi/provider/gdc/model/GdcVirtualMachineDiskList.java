/*
 * Wraps a page of GdcVirtualMachineDisk items with list metadata, with Lombok getters serving as
 * the KubernetesListObject methods; items may be null.
 */
package com.solbevo.vdi.provider.gdc.model;

import io.kubernetes.client.common.KubernetesListObject;
import io.kubernetes.client.openapi.models.V1ListMeta;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class GdcVirtualMachineDiskList implements KubernetesListObject {

  private String apiVersion;
  private String kind;
  private V1ListMeta metadata;
  private List<GdcVirtualMachineDisk> items;
}

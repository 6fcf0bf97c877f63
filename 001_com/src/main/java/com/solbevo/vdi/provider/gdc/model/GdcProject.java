/*
 * Holds a Project object's apiVersion, kind and metadata, with Lombok getters serving as the
 * methods required by KubernetesObject.
 */
package com.solbevo.vdi.provider.gdc.model;

import io.kubernetes.client.common.KubernetesObject;
import io.kubernetes.client.openapi.models.V1ObjectMeta;

import lombok.Getter;
import lombok.Setter;

/**
 * Represents a Project custom resource.
 */
@Getter
@Setter
public class GdcProject implements KubernetesObject {

  private String apiVersion;
  private String kind;
  private V1ObjectMeta metadata;
}

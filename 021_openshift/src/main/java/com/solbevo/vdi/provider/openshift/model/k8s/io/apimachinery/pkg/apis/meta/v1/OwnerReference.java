/*
 * Jackson model of a Kubernetes owner reference. Reading skips unknown JSON properties and writing
 * leaves out null fields, so controller and blockOwnerDeletion, being Boolean wrappers, stay
 * absent unless something sets them.
 */
package com.solbevo.vdi.provider.openshift.model.k8s.io.apimachinery.pkg.apis.meta.v1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Reference to the object that owns this one (meta/v1 OwnerReference).
 */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class OwnerReference {
  private String apiVersion;
  private String kind;
  private String name;
  private String uid;
  private Boolean controller;
  private Boolean blockOwnerDeletion;
}

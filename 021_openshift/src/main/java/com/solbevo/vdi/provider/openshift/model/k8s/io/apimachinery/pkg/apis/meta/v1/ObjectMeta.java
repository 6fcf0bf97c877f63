/*
 * Jackson binding for Kubernetes object metadata shared by the OpenShift models. Every field is
 * optional: absent ones stay null, and null ones are left out when an object is written, so a
 * patch or create body carries only what was set.
 */
package com.solbevo.vdi.provider.openshift.model.k8s.io.apimachinery.pkg.apis.meta.v1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import java.util.ArrayList;
import java.util.Map;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Standard Kubernetes object metadata (meta/v1 ObjectMeta); timestamps are kept as RFC 3339 text.
 */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ObjectMeta {
  private String name;
  private String generateName;
  private String namespace;
  private String uid;
  private String resourceVersion;
  /**
   * A boxed Long so an absent generation stays null instead of reading as 0.
   */
  private Long generation;
  /**
   * Kept as text, so comparing or ordering these timestamps needs explicit parsing.
   */
  private String creationTimestamp;
  private String deletionTimestamp;
  private Map<String, String> labels;
  private Map<String, String> annotations;
  /**
   * Owner references and finalizers are null when absent, not empty.
   */
  private OwnerReference[] ownerReferences;
  private ArrayList<String> finalizers;
}

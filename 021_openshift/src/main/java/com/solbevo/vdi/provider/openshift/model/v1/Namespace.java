/*
 * Jackson model of a Kubernetes namespace, holding metadata with a typed NamespaceSpec and
 * NamespaceStatus. Unknown properties are skipped when read and null fields omitted when written.
 */
package com.solbevo.vdi.provider.openshift.model.v1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.solbevo.vdi.provider.openshift.model.k8s.io.apimachinery.pkg.apis.meta.v1.ObjectMeta;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A Kubernetes namespace (core/v1 Namespace), listed as a workload container.
 */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Namespace {
  private String apiVersion;
  private String kind;
  private ObjectMeta metadata;
  private NamespaceSpec spec;
  private NamespaceStatus status;
}

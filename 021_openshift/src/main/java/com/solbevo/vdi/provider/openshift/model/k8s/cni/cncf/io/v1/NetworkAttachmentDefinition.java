/*
 * Jackson binding for one Multus network attachment definition. metadata carries its name and
 * namespace, and spec carries the CNI configuration as raw text.
 */
package com.solbevo.vdi.provider.openshift.model.k8s.cni.cncf.io.v1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.solbevo.vdi.provider.openshift.model.k8s.io.apimachinery.pkg.apis.meta.v1.ObjectMeta;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A Multus network attachment definition (k8s.cni.cncf.io/v1), listed as a provider network.
 */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class NetworkAttachmentDefinition {
  private String apiVersion;
  private String kind;
  private ObjectMeta metadata;
  /**
   * spec.config is a plain string, so the CNI JSON inside it must be parsed separately to read its
   * fields.
   */
  private NetworkAttachmentDefinitionSpec spec;
}

/*
 * Jackson binding for the core/v1 namespace list. Each item binds to the Namespace model, and
 * unknown fields are skipped.
 */
package com.solbevo.vdi.provider.openshift.model.k8s.io.api.core.v1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import java.util.ArrayList;
import com.solbevo.vdi.provider.openshift.model.v1.Namespace;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A list of namespaces (core/v1 NamespaceList).
 */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class NamespaceList {
  private String apiVersion;
  private String kind;
  /**
   * Null when the response has no items field, so callers must check it before use.
   */
  private ArrayList<Namespace> items;
}

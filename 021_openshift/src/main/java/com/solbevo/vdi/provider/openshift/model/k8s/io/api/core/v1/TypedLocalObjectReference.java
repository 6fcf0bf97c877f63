package com.solbevo.vdi.provider.openshift.model.k8s.io.api.core.v1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Reference to an object in the same namespace, by API group, kind and name (core/v1 TypedLocalObjectReference).
 */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TypedLocalObjectReference {
  private String apiGroup;
  private String kind;
  private String name;
}

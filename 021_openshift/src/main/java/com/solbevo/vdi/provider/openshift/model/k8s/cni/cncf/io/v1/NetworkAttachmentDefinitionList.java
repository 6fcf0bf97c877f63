/*
 * Jackson binding for the list response of network attachment definitions. Unknown fields are
 * skipped.
 */
package com.solbevo.vdi.provider.openshift.model.k8s.cni.cncf.io.v1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import java.util.ArrayList;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A list of network attachment definitions.
 */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class NetworkAttachmentDefinitionList {
  private String apiVersion;
  private String kind;
  /**
   * Null when the response has no items field, so iterate only after a null check.
   */
  private ArrayList<NetworkAttachmentDefinition> items;
}

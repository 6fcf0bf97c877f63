/*
 * Jackson binding for the cluster Network object and its list form. Unknown JSON fields are
 * ignored on reading, and null fields are left out on writing, so a partly filled object sends
 * only what is set. spec and status have no typed model, so callers read nested keys from the maps
 * by name.
 */
package com.solbevo.vdi.provider.openshift.model.config.openshift.io.v1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.solbevo.vdi.provider.openshift.model.k8s.io.apimachinery.pkg.apis.meta.v1.ObjectMeta;
import java.util.List;
import java.util.Map;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The cluster network configuration (config.openshift.io/v1 Network).
 */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Network {
  private String apiVersion;
  private String kind;
  private ObjectMeta metadata;
  /**
   * Kept as generic maps so any field the server returns survives binding without a matching Java
   * property.
   */
  private Map<String, Object> spec;
  private Map<String, Object> status;

  /**
   * A list of cluster network configurations.
   */
  @Data
  @NoArgsConstructor
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class NetworkList {
    private String apiVersion;
    private String kind;
    /**
     * Jackson leaves this null, not empty, when the response has no items field, so callers must
     * check before iterating.
     */
    private List<Network> items;
  }
}

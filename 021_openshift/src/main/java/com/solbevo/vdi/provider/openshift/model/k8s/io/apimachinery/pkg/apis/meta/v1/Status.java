package com.solbevo.vdi.provider.openshift.model.k8s.io.apimachinery.pkg.apis.meta.v1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import java.util.Map;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The Status object the Kubernetes API answers a failed call with (meta/v1 Status).
 */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Status {
  private String apiVersion;
  private String kind;
  private String status;
  private String message;
  private String reason;
  private Map<String, Object> details;
  private Integer code;
}

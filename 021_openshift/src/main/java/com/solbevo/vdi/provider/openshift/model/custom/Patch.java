package com.solbevo.vdi.provider.openshift.model.custom;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One JSON Patch (RFC 6902) operation, sent as application/json-patch+json.
 */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Patch {
  private PatchType op;
  private String path;
  private Object value;

  /**
   * JSON Patch (RFC 6902) operations; the constant names are the wire values.
   */
  public enum PatchType {
    add, remove, replace, move, copy, test
  }
}

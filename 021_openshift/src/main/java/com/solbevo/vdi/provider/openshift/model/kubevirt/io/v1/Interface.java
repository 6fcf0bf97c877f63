package com.solbevo.vdi.provider.openshift.model.kubevirt.io.v1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import java.util.Map;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A network interface of a VM domain; the binding (bridge, masquerade) is an empty object.
 */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Interface {
  private String name;
  private String model;
  private String macAddress;
  private Integer bootOrder;
  private Map<String, Object> bridge;
  private Map<String, Object> masquerade;
}

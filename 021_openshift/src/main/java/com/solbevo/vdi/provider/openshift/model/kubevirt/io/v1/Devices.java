package com.solbevo.vdi.provider.openshift.model.kubevirt.io.v1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import java.util.ArrayList;
import java.util.Map;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Devices of a VM domain: disks, network interfaces and the optional TPM.
 */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Devices {
  private ArrayList<Map<String, Object>> disks;
  private ArrayList<Interface> interfaces;
  private TPMDevice tpm;

  /**
   * A virtual TPM device; its presence enables vTPM.
   */
  @Data
  @NoArgsConstructor
  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class TPMDevice {
    private Boolean persistent;
  }
}

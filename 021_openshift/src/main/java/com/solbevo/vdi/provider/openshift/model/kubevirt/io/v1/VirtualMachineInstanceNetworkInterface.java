package com.solbevo.vdi.provider.openshift.model.kubevirt.io.v1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import java.util.ArrayList;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A network interface a running VM instance reports: name, MAC and IP address.
 */
@Data
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class VirtualMachineInstanceNetworkInterface {
  private String name;
  private String interfaceName;
  private String mac;
  private String ipAddress;
  private ArrayList<String> ipAddresses;
}

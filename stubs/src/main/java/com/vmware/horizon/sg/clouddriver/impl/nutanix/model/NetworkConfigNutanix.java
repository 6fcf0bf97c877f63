// Stand-in for the cloud driver's Nutanix network model (outside code, not on Maven Central): the
// subnets a VM's NICs attach to.
package com.vmware.horizon.sg.clouddriver.impl.nutanix.model;

import com.vmware.horizon.sg.clouddriver.base.model.NetworkConfig;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class NetworkConfigNutanix extends NetworkConfig {
    private List<SubnetConfigNutanix> subnets;
}

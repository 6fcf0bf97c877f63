// Stand-in for the cloud driver's Nutanix resource container model (outside code, not on Maven
// Central): a Prism cluster, by UUID.
package com.vmware.horizon.sg.clouddriver.impl.nutanix.model;

import com.vmware.horizon.sg.clouddriver.base.model.ResourceContainerConfig;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class ResourceContainerConfigNutanix extends ResourceContainerConfig {
    private String clusterReference;
}

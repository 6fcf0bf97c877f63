// Stand-in for the cloud driver's ResourceContainerConfig base model (outside code, not on Maven
// Central): a place (cluster) that VMs run in.
package com.vmware.horizon.sg.clouddriver.base.model;

import lombok.Data;

@Data
public class ResourceContainerConfig {
    private String name;
    private String description;
}

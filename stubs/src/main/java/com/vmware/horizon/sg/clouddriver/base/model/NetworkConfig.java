// Stand-in for the cloud driver's NetworkConfig base model (outside code, not on Maven Central).
package com.vmware.horizon.sg.clouddriver.base.model;

import lombok.Data;

@Data
public class NetworkConfig {
    private String name;
    private String description;
}

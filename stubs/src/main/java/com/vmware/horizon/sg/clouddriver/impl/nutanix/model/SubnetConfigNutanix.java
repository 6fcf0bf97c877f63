// Stand-in for the cloud driver's Nutanix subnet model (outside code, not on Maven Central).
package com.vmware.horizon.sg.clouddriver.impl.nutanix.model;

import lombok.Data;

@Data
public class SubnetConfigNutanix {
    private String uuid;
    private String name;
    private String kind;
    private String clusterName;
    private String clusterUuid;
    private String macAddress;
    /** Null counts as connected. */
    private Boolean isConnected;
}

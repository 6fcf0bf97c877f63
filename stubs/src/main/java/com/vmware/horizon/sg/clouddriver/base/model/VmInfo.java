// Stand-in for the cloud driver's VmInfo model (outside code, not on Maven Central): names the VM
// an operation acts on.
package com.vmware.horizon.sg.clouddriver.base.model;

import lombok.Data;

@Data
public class VmInfo {
    private String id;
    private String name;
    /** The VM name the provider operations address the VM by. */
    private String computerName;
    private String snapshotId;
}

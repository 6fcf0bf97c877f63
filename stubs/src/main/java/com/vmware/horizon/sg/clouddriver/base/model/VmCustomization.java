// Stand-in for the cloud driver's VmCustomization model (outside code, not on Maven Central): the
// CPU and memory sizing of a VM to create.
package com.vmware.horizon.sg.clouddriver.base.model;

import lombok.Data;

@Data
public class VmCustomization {
    private Integer numSockets;
    private Integer numVcpusPerSocket;
    private Integer numThreadsPerCore;
    private Long memorySizeMib;
}

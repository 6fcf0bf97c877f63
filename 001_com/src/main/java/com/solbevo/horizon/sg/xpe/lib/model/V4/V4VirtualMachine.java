/*
 * Jackson and Lombok holder for one VM. It reuses the cluster, NIC, disk, customization and boot
 * types of this package.
 */
package com.solbevo.horizon.sg.xpe.lib.model.V4;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A v4 AHV VM (vmm ahv/config/vms).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class V4VirtualMachine {
    private String extId;
    private String name;
    private String description;
    /**
     * The same nested type as in the cluster list, so a cluster's name, id and config map the same
     * way here.
     */
    private V4Cluster.Cluster cluster;
    private Integer numSockets;
    private Integer numCoresPerSocket;
    private Integer numThreadsPerCore;
    private Long memorySizeBytes;
    private String powerState;
    private List<V4VmDisk> disks;
    private List<NicConfig> nics;
    private V4Customization guestCustomization;
    private V4BootConfig bootConfig;
    /**
     * Untyped maps, one per category entry, because this field declares no category type. Values
     * come back as plain Jackson types.
     */
    private List<Map<String, Object>> categories;
}

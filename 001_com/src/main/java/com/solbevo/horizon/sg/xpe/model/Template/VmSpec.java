/*
 * Describes the VM a template version creates: sockets, cores per socket, memory in bytes, a
 * cluster reference and an array of disks. Each disk's size and container id sit under
 * disks[i].backingInfo.
 */
package com.solbevo.horizon.sg.xpe.model.Template;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The VM a template version makes: cluster, disks, and the storage found for them (storageName,
 * maxStorageCapacity are filled in by the library, not by Prism).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class VmSpec {
    private String name;
    private Integer numSockets;
    private Integer numCoresPerSocket;
    private Long memorySizeBytes;
    private ClusterReference cluster;
    /**
     * An array, not a list, and null when the JSON has no disks key.
     */
    private Disk[] disks;
    private String storageName;
    private Long maxStorageCapacity;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ClusterReference {
        private String extId;
        private String name;
    }

    /**
     * This nested Disk is unrelated to the v3 entity class model.Disk.Disk; refer to the intended
     * one by its full name.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Disk {
        private DiskBackingInfo backingInfo;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class DiskBackingInfo {
        private Long diskSizeBytes;
        private DiskStorageContainer storageContainer;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class DiskStorageContainer {
        private String extId;
    }
}

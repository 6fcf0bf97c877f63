package com.solbevo.daas.cloneprep.service;

import java.util.Map;

/**
 * Provider resources a clone is placed on.
 */
public class ResourceInfo {

    public static class ComputeSpec {
        public String resourcePoolMoId;
        public boolean enableCBRC;
    }

    public static class StorageSpec {
        public String[] cloneDatastoreMoIds;
        /** Datastore for the replica disks (tiered storage); null to keep them with the clones. */
        public String tieringDatastoreMoId;
    }

    public static class WorkloadContainerSpec {
        public String containerName;
        public String containerMoId;
    }

    public static class ClusterSpec {
        public String clusterName;
        public String clusterMoId;
    }

    public static class StorageContainerSpec {
        public String storageName;
        public String storageMoId;
        public Map<String, String> additionalData;
    }

    public static class NetworkSpec {
        public String networkName;
        public String networkMoId;
        /** The network card of the clone the network is for, e.g. "Network adapter 1". */
        public String nic;
        public Map<String, String> additionalData;
    }
}

/*
 * Groups two value types describing a VM's resources: a snapshot identified by provider id and
 * name, and a network adapter with its MAC address. The outer class has no fields of its own.
 */
package com.solbevo.daas.cloneprep.model.cpe;

/**
 * Resources of a single VM.
 */
public class VmResourceInfo {

    public static class VmSnapshotSpec {
        public String snapshotMoid;
        public String snapshotName;
    }

    public static class VmNetworkSpec {
        public String nwName;
        public String nwMoid;
        public String macAddress;
    }
}

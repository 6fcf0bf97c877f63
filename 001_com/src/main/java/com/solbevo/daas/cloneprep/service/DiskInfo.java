/*
 * Plain data holders that describe a clone's disks: the role of a disk, its delta disk format, and
 * disks that already exist, are newly made, get attached or get detached. The nested types build
 * on each other, so an attachable disk carries both an existing-disk and a new-disk description,
 * and a detachable disk pairs an existing disk with its datastore.
 */
package com.solbevo.daas.cloneprep.service;

/**
 * Disks of a clone.
 */
public class DiskInfo {

    public enum DiskType {
        OS_PERSISTENT,
        USER_DISK
    }

    public static class DeltaDiskFormatInfo {
        public enum DeltaDiskFormat {
            RedoLog,
            Native,
            SeSparse
        }

        public DeltaDiskFormat deltaDiskFormat;
        /** Grain size in KB (SeSparse). */
        public int grainSize;
    }

    public static class ExistingDiskInfo {
        public String diskName;
        public String diskPath;
    }

    public static class NewAttacheableDiskInfo {
        public String diskName;
        /** Size in MB. */
        public long diskSize;
    }

    public static class AttachableDiskInfo {
        /** Where the guest mounts the disk ("*" for anywhere). */
        public String mountPoint;
        public ExistingDiskInfo existingDiskInfo;
        public NewAttacheableDiskInfo newDiskInfo;
    }

    public static class DetachableDiskInfo {
        public String datastoreMoid;
        public ExistingDiskInfo existingDiskInfo;
    }
}

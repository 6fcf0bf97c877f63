package com.solbevo.daas.cloneprep.service;

/**
 * A disk to provision for a clone.
 */
public class ProvisioningDiskSpec {
    public DiskInfo.DiskType diskType;
    public DiskInfo.DeltaDiskFormatInfo deltaDiskFormat;
    public String diskProfileId;
    public DiskInfo.AttachableDiskInfo attachableDiskInfo;
}

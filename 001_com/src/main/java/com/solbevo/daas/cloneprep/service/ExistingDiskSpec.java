package com.solbevo.daas.cloneprep.service;

/**
 * An existing disk a clone keeps.
 */
public class ExistingDiskSpec {
    public DiskInfo.DiskType diskType;
    public DiskInfo.ExistingDiskInfo existingDiskInfo;
}

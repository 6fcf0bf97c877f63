package com.solbevo.daas.cloneprep.service;

/**
 * A disk to detach from a clone (and keep).
 */
public class DetachDiskSpec {
    public DiskInfo.DetachableDiskInfo detachableDiskInfo;
}

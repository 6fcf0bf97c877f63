package com.solbevo.daas.cloneprep.service;

/**
 * What happens to a clone's persistent disks in an operation.
 */
public class PersistentDiskActionSpec {
    public DetachDiskSpec detachDiskSpec;
    public ProvisioningDiskSpec provisioningDiskSpec;
    public ExistingDiskSpec[] resyncDiskSpec;
}

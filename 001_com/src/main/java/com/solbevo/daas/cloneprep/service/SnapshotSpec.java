package com.solbevo.daas.cloneprep.service;

/**
 * A snapshot to take of a clone on a vCenter.
 */
public class SnapshotSpec {
    public VcConfig.VcConnectionSpec vcSpec;
    public String cloneUuid;
    /** Resource pool of the clone's pool. */
    public String rpMoid;
    /** Power the clone on again once the snapshot is taken. */
    public boolean activate;
}

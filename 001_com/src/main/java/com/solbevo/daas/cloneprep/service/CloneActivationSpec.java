package com.solbevo.daas.cloneprep.service;

/**
 * Clones on a vCenter to power on, shut down, power off or restart.
 */
public class CloneActivationSpec {
    public VcConfig.VcConnectionSpec vcConnSpec;
    public String[] cloneUUIDs;
    public String[] cloneMoIds;
}

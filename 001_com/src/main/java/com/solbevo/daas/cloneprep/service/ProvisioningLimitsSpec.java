package com.solbevo.daas.cloneprep.service;

/**
 * How provisioning limits of the clusters of a vCenter are computed: a cluster of
 * baselineClusterSize hosts may take the share of maxVCProvLimit its size gives, at least
 * minClusterProvLimit, less while its CPU or memory use (percent) is between the low and high
 * thresholds, and none above the high ones.
 */
public class ProvisioningLimitsSpec {
    public VcConfig.VcConnectionSpec vcConnectionSpec;
    public int baselineClusterSize;
    public int maxVCProvLimit;
    public int minClusterProvLimit;
    public double cpuThresholdLo;
    public double cpuThresholdHi;
    public double memThresholdLo;
    public double memThresholdHi;
}

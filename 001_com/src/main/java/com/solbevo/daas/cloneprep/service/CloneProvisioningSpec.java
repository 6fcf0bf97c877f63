package com.solbevo.daas.cloneprep.service;

import com.solbevo.daas.cloneprep.model.cpe.ProviderConfig;

/**
 * Clones to create from a master VM.
 */
public class CloneProvisioningSpec {
    public ProviderConfig.ProviderConnectionSpec providerConnSpec;
    /** The vCenter the clones are made on (vCenter clone service). */
    public VcConfig.VcConnectionSpec vcConnSpec;
    public SourceTemplateSpec masterVmSpec;
    public TemplateSpec templateSpec;
    public ResourceInfo.WorkloadContainerSpec workloadContainerSpec;
    public CloneDiskType cloneDiskType;
    public ResourceInfo.StorageContainerSpec[] storageContainerSpecs;
    public ResourceInfo.ClusterSpec clusterSpec;
    public ResourceInfo.NetworkSpec[] networkSpecs;
    public boolean useNetworkFromParentImage;
    public ComputeOverrideSpec computeOrideSpec;
    public VmPolicySpec[] vmPolicySpecs;
    public boolean enableVtpm;
    public GuestCustomizationSpec guestCustSpec;
    public AdConfig.AdConnectionSpec adConnSpec;
    /** Reset existing computer accounts instead of creating them. */
    public boolean reuseAdAccount;
    /** Power the clones on once created. */
    public boolean activate;
    public SingleCloneCreationSpec[] singleCloneSpecs;
}

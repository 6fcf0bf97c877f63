/*
 * Input for rebuilding clones. It carries every field of CloneProvisioningSpec, with
 * newMasterVmSpec in place of masterVmSpec and SingleCloneResyncSpec entries for the clones.
 * Further fields name the vCenter, compute, storage, disks, folder and profiles to use.
 */
package com.solbevo.daas.cloneprep.service;

import com.solbevo.daas.cloneprep.model.cpe.ProviderConfig;

/**
 * Clones to rebuild from a new master VM.
 */
public class CloneResyncSpec {
    public ProviderConfig.ProviderConnectionSpec providerConnSpec;
    /**
     * Source of the rebuild; the other clone specs call this field masterVmSpec.
     */
    public SourceTemplateSpec newMasterVmSpec;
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
    /**
     * One entry for each clone to rebuild.
     */
    public SingleCloneResyncSpec[] singleCloneSpecs;
    /** Power the clones on once rebuilt. */
    public boolean activate;
    /**
     * Plays the same role as reuseAdAccount in CloneProvisioningSpec.
     */
    public boolean reuseAdAccount;
    /**
     * Names the vCenter the clones live on, as vcConnSpec does in the other clone specs.
     */
    public VcConfig.VcConnectionSpec vcConnSpec;
    public ResourceInfo.ComputeSpec computeSpec;
    public ResourceInfo.StorageSpec storageSpec;
    public ProvisioningDiskSpec[] diskSpecs;
    public SmartSpec smartSpec;
    public String folderMoid;
    public boolean isImageChanged;
    public String itMachineName;
    public boolean markAsPrimed;
    public String replicaProfileId;
    public String cloneProfileId;
}

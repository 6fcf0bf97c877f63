/*
 * Input to a prime or unprime request, checked by ProviderInputValidator before use. Priming needs
 * masterVmSpec and at least one computeOrideSpecs entry, while unpriming needs itMachineName. Both
 * need the connection, templateSpec and itMachineUUID, and adConnSpec is needed only when
 * guestCustSpec selects clone prep customization.
 */
package com.solbevo.daas.cloneprep.service;

import com.solbevo.daas.cloneprep.model.cpe.ProviderConfig;

/**
 * Resources to prime (or unprime) for a pool: the internal template made from the master VM.
 */
public class ResourcePrimingSpec {
    public ProviderConfig.ProviderConnectionSpec providerConnSpec;
    public SourceTemplateSpec masterVmSpec;
    public TemplateSpec templateSpec;
    public ResourceInfo.WorkloadContainerSpec workloadContainerSpec;
    public ResourceInfo.StorageContainerSpec[] storageContainerSpecs;
    public ResourceInfo.ClusterSpec clusterSpec;
    public ResourceInfo.NetworkSpec[] networkSpecs;
    public boolean useNetworkFromParentImage;
    public ComputeOverrideSpec[] computeOrideSpecs;
    public VmPolicySpec[] vmPolicySpecs;
    public GuestCustomizationSpec guestCustSpec;
    public AdConfig.AdConnectionSpec adConnSpec;
    /**
     * Must be non-blank for unprime only.
     */
    public String itMachineName;
    /**
     * Must be non-blank for both prime and unprime.
     */
    public String itMachineUUID;
    public String itMachineMOID;
    public String itComputerName;
    public boolean usePreCreatedItComputerAccount;
    public VcConfig.VcConnectionSpec vcConnSpec;
    public ResourceInfo.ComputeSpec computeSpec;
    public ResourceInfo.StorageSpec storageSpec;
    public String replicaProfileId;
    public String cloneProfileId;
    public ProvisioningDiskSpec[] cloneDiskSpecs;
    public AdvancedConfigurationSpec advancedConfig;
}

package com.solbevo.daas.cloneprep.service;

import com.solbevo.daas.cloneprep.model.cpe.ProviderConfig;

/**
 * Clones to delete. Either singleCloneSpecs or the parallel arrays cloneUUIDs, cloneNames (and,
 * unless the AD account is preserved, guestComputerNames) are given.
 */
public class CloneDeleteSpec {
    public ProviderConfig.ProviderConnectionSpec providerConnSpec;
    public TemplateSpec templateSpec;
    public ResourceInfo.WorkloadContainerSpec workloadContainerSpec;
    public SingleCloneSpec[] singleCloneSpecs;
    public String[] cloneUUIDs;
    public String[] cloneNames;
    public String[] guestComputerNames;
    public boolean preserveAdAccount;
    public AdConfig.AdConnectionSpec adConnSpec;
    public GuestCustomizationSpec guestCustSpec;
    public VcConfig.VcConnectionSpec vcConnSpec;
    public PersistentDiskActionSpec diskActionSpec;
}

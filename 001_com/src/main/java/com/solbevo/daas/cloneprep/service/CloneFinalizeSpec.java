package com.solbevo.daas.cloneprep.service;

import com.solbevo.daas.cloneprep.model.cpe.ProviderConfig;

/**
 * Clones to finalize: each is shut down, snapshotted and powered on again.
 */
public class CloneFinalizeSpec {
    public ProviderConfig.ProviderConnectionSpec providerConnSpec;
    public SourceTemplateSpec masterVmSpec;
    public TemplateSpec templateSpec;
    public ResourceInfo.WorkloadContainerSpec workloadContainerSpec;
    public SingleCloneFinalizeSpec[] singleCloneSpecs;
    /** Power the clones on once finalized. */
    public boolean activate;
    public AdConfig.AdConnectionSpec adConnSpec;
    public GuestCustomizationSpec guestCustSpec;
    public VcConfig.VcConnectionSpec vcConnSpec;
    public String rpMoid;
}

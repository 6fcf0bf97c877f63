package com.solbevo.daas.cloneprep.model.cpe;

import com.solbevo.daas.cloneprep.service.AdConfig;
import com.solbevo.daas.cloneprep.service.ResourceInfo;
import com.solbevo.daas.cloneprep.service.SingleCloneSpec;
import com.solbevo.daas.cloneprep.service.TemplateSpec;

/**
 * Clones to revert to their snapshot. Either cloneSpecs (each with its snapshot) or the legacy
 * cloneUUIDs, cloneNames and snapshotId are given.
 */
public class CloneRefreshSpec {
    public ProviderConfig.ProviderConnectionSpec providerConnSpec;
    public TemplateSpec templateSpec;
    public ResourceInfo.WorkloadContainerSpec workloadContainerSpec;
    public SingleCloneSpec[] cloneSpecs;
    public String[] cloneUUIDs;
    public String[] cloneNames;
    public String snapshotId;
    public AdConfig.AdConnectionSpec adSpec;
}

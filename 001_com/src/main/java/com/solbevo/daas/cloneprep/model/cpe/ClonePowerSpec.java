package com.solbevo.daas.cloneprep.model.cpe;

import com.solbevo.daas.cloneprep.service.ResourceInfo;
import com.solbevo.daas.cloneprep.service.SingleCloneSpec;
import com.solbevo.daas.cloneprep.service.TemplateSpec;

/**
 * Clones to power on, off, shut down, restart or reset. Either singleCloneSpecs or the parallel
 * arrays cloneUUIDs and cloneNames are given.
 */
public class ClonePowerSpec {
    public ProviderConfig.ProviderConnectionSpec providerConnSpec;
    public TemplateSpec templateSpec;
    public ResourceInfo.WorkloadContainerSpec workloadContainerSpec;
    public SingleCloneSpec[] singleCloneSpecs;
    public String[] cloneUUIDs;
    public String[] cloneNames;
}

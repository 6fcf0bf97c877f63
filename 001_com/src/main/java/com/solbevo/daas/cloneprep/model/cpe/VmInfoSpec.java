package com.solbevo.daas.cloneprep.model.cpe;

import com.solbevo.daas.cloneprep.service.ResourceInfo;
import com.solbevo.daas.cloneprep.service.TemplateSpec;

/**
 * VMs to look up, in the container given by the template spec.
 */
public class VmInfoSpec {

    public static class SingleVmInfoSpec {
        public String vmUUID;
        public String vmName;
        public String vmMOID;
    }

    public TemplateSpec templateSpec;
    public ResourceInfo.WorkloadContainerSpec workloadContainerSpec;
    public SingleVmInfoSpec[] singleVmInfoSpecs;
    /** Legacy form: parallel arrays instead of singleVmInfoSpecs. */
    public String[] vmNames;
    public String[] vmUUIDs;
}

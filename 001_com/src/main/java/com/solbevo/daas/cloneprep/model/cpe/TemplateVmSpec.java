/*
 * Holds the input for creating provider templates from a source VM, or for deleting them. source
 * and parent point at the templates involved, workloadContainerSpec and templateSpec place the
 * result, and each SingleTemplateVmSpec names one template.
 */
package com.solbevo.daas.cloneprep.model.cpe;

import com.solbevo.daas.cloneprep.service.ResourceInfo;
import com.solbevo.daas.cloneprep.service.SourceTemplateSpec;
import com.solbevo.daas.cloneprep.service.TemplateSpec;

/**
 * Provider templates to create from a source VM, or to delete.
 */
public class TemplateVmSpec {

    /**
     * Identifies one template by name, provider id (moid) and uuid; which of these is used depends
     * on the provider's resource id type.
     */
    public static class SingleTemplateVmSpec {
        public String name;
        public String moid;
        public String uuid;
    }

    public SourceTemplateSpec source;
    public SourceTemplateSpec parent;
    public ResourceInfo.WorkloadContainerSpec workloadContainerSpec;
    public TemplateSpec templateSpec;
    public SingleTemplateVmSpec[] singleTemplateVmSpecs;
}

/*
 * Shared base for VM operations that adds a list of VM specs, a workload container spec and a VM
 * container spec to the request id. Subclasses add their own fields and call this
 * appendToStringFields first, so they print requestId, these three fields, then their own.
 */
package com.solbevo.vdi.provider.api.model.request;

import com.solbevo.vdi.provider.api.model.spec.VmContainerSpec;
import com.solbevo.vdi.provider.api.model.spec.VmSpec;
import com.solbevo.vdi.provider.api.model.spec.WorkloadContainerSpec;

import static com.solbevo.vdi.provider.api.util.StringHelper.appendField;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A base VmRequest for use by all classes deriving from it.
 */
@Getter
@Setter
public class VmRequest extends ProviderRequest {
    List<VmSpec> vmSpecs;

    WorkloadContainerSpec workloadContainerSpec;

    VmContainerSpec vmContainerSpec;


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("VmRequest{");
        appendToStringFields(sb);
        sb.append("}");
        return sb.toString();
    }

    @Override
    protected void appendToStringFields(StringBuilder sb) {
        // Calling super keeps requestId first, ahead of the VM fields.
        super.appendToStringFields(sb);
        appendField(sb, "vmSpecs", vmSpecs);
        appendField(sb, "workloadContainerSpec", workloadContainerSpec);
        appendField(sb, "vmContainerSpec", vmContainerSpec);
    }

}

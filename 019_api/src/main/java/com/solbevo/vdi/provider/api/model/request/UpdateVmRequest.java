/*
 * Updates VMs given by the inherited VmRequest fields, adding a list of update kinds, VTPM or
 * TAGS, and a VmAttributesSpec.
 */
package com.solbevo.vdi.provider.api.model.request;

import com.solbevo.vdi.provider.api.model.spec.VmAttributesSpec;

import static com.solbevo.vdi.provider.api.util.StringHelper.appendField;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Update a VM. vTPM/Tags can be updated.
 */
@Getter
@Setter
public class UpdateVmRequest extends VmRequest {
    /**
     * May hold both kinds at once, and nothing here ties the list to what vmAttributesSpec
     * contains.
     */
    List<UpdateType> vmUpdateTypes;
    VmAttributesSpec vmAttributesSpec;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("UpdateVmRequest{");
        appendToStringFields(sb);
        sb.append("}");
        return sb.toString();
    }

    @Override
    protected void appendToStringFields(StringBuilder sb) {
        // Super first prints requestId and the VM fields before the two update fields.
        super.appendToStringFields(sb);
        appendField(sb, "vmUpdateTypes", vmUpdateTypes);
        appendField(sb, "vmAttributesSpec", vmAttributesSpec);
    }

    public enum UpdateType {
        VTPM,
        TAGS;
    }
}

/*
 * Carries the specs of VM containers to create, plus the request id inherited from
 * ProviderRequest; toString prints both through the appendToStringFields chain.
 */
package com.solbevo.vdi.provider.api.model.request;

import com.solbevo.vdi.provider.api.model.spec.VmContainerSpec;

import static com.solbevo.vdi.provider.api.util.StringHelper.appendField;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Represents a request to create one or more VM containers.
 */
@Getter
@Setter
public class CreateContainerRequest extends ProviderRequest {
    /**
     * Set through the Lombok setter with no checks, so it may be null or empty.
     */
    List<VmContainerSpec> vmContainerSpecs;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("CreateContainerRequest{");
        appendToStringFields(sb);
        sb.append("}");
        return sb.toString();
    }

    @Override
    protected void appendToStringFields(StringBuilder sb) {
        // Calling super first puts requestId ahead of vmContainerSpecs in the output.
        super.appendToStringFields(sb);
        appendField(sb, "vmContainerSpecs", vmContainerSpecs);
    }

}

/*
 * Holds the template specs to delete together with a workload container spec and the inherited
 * request id. Nothing validates the fields, and toString prints requestId, workloadContainerSpec,
 * then templateSpecs.
 */
package com.solbevo.vdi.provider.api.model.request;

import com.solbevo.vdi.provider.api.model.spec.TemplateSpec;
import com.solbevo.vdi.provider.api.model.spec.WorkloadContainerSpec;

import static com.solbevo.vdi.provider.api.util.StringHelper.appendField;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Request to delete one or more templates.
 */
@Getter
@Setter
public class DeleteTemplateRequest extends ProviderRequest {
    WorkloadContainerSpec workloadContainerSpec;

    List<TemplateSpec> templateSpecs;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("DeleteTemplateRequest{");
        appendToStringFields(sb);
        sb.append("}");
        return sb.toString();
    }

    @Override
    protected void appendToStringFields(StringBuilder sb) {
        // Calling the parent first keeps requestId ahead of the two fields, matching the order
        // used by the other requests.
        super.appendToStringFields(sb);
        appendField(sb, "workloadContainerSpec", workloadContainerSpec);
        appendField(sb, "templateSpecs", templateSpecs);
    }

}

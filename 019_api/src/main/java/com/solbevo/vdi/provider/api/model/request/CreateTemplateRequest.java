/*
 * Bundles the inputs for creating templates: a golden image spec, a workload container spec, a
 * template container, the template specs and a convert flag, plus the inherited request id. Every
 * field is mutable through Lombok setters with no validation, and toString lists them in
 * declaration order after requestId.
 */
package com.solbevo.vdi.provider.api.model.request;

import com.solbevo.vdi.provider.api.model.spec.GoldenImageSpec;
import com.solbevo.vdi.provider.api.model.spec.TemplateSpec;
import com.solbevo.vdi.provider.api.model.spec.VmContainerSpec;
import com.solbevo.vdi.provider.api.model.spec.WorkloadContainerSpec;

import static com.solbevo.vdi.provider.api.util.StringHelper.appendField;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Request to create one or more templates.
 */
@Getter
@Setter
public class CreateTemplateRequest extends ProviderRequest {
    GoldenImageSpec goldenImageSpec;

    WorkloadContainerSpec workloadContainerSpec;

    VmContainerSpec templateContainer;

    List<TemplateSpec> templateSpecs;

    /**
     * As a primitive boolean this is false until set, so omitting it never yields null.
     */
    boolean convertToTemplate;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("CreateTemplateRequest{");
        appendToStringFields(sb);
        sb.append("}");
        return sb.toString();
    }

    @Override
    protected void appendToStringFields(StringBuilder sb) {
        // The parent call prints requestId first, and the five fields follow in the order below.
        super.appendToStringFields(sb);
        appendField(sb, "goldenImageSpec", goldenImageSpec);
        appendField(sb, "workloadContainerSpec", workloadContainerSpec);
        appendField(sb, "templateContainer", templateContainer);
        appendField(sb, "templateSpecs", templateSpecs);
        appendField(sb, "convertToTemplate", convertToTemplate);
    }

}

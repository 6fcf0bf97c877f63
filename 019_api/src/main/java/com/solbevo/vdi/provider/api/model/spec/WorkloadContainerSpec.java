/*
 * Describes a workload container as a provider resource with a type and a free-form string map,
 * matching ComputeContainerSpec field for field. toString prints pid and name through the base,
 * then type and additionalData.
 */
package com.solbevo.vdi.provider.api.model.spec;

import com.solbevo.vdi.provider.api.enums.WorkloadContainerType;
import com.solbevo.vdi.provider.api.util.StringHelper;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class WorkloadContainerSpec extends ProviderResourceSpec {
    WorkloadContainerType type;
    Map<String, String> additionalData;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("WorkloadContainerSpec{");
        appendToStringFields(sb);
        sb.append("}");
        return sb.toString();
    }

    @Override
    protected void appendToStringFields(StringBuilder sb) {
        super.appendToStringFields(sb);
        StringHelper.appendField(sb,"type", type);
        StringHelper.appendField(sb,"additionalData", additionalData);
    }
}

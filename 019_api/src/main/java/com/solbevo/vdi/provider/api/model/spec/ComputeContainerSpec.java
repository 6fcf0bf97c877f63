/*
 * Describes a compute container as a provider resource with a type and a free-form string map.
 * toString wraps the output of appendToStringFields, which writes the inherited pid and name
 * first, then type and additionalData.
 */
package com.solbevo.vdi.provider.api.model.spec;

import com.solbevo.vdi.provider.api.enums.ComputeContainerType;
import com.solbevo.vdi.provider.api.util.StringHelper;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ComputeContainerSpec extends ProviderResourceSpec {
    ComputeContainerType type;
    Map<String, String> additionalData;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("ComputeContainerSpec{");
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

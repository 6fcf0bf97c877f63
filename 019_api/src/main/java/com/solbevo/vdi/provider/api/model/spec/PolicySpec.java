/*
 * Describes one policy applied to a provider resource by its type, plus a free-form string map of
 * extra settings. CloneSpec holds a list of these.
 */
package com.solbevo.vdi.provider.api.model.spec;

import com.solbevo.vdi.provider.api.enums.PolicyType;
import com.solbevo.vdi.provider.api.util.StringHelper;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PolicySpec extends ProviderResourceSpec {
    PolicyType policyType;
    Map<String, String> additionalData;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("PolicySpec{");
        appendToStringFields(sb);
        sb.append("}");
        return sb.toString();
    }

    @Override
    protected void appendToStringFields(StringBuilder sb) {
        // The base fields come first, so pid and name lead the printed form.
        super.appendToStringFields(sb);
        StringHelper.appendField(sb,"policyType", policyType);
        StringHelper.appendField(sb,"additionalData", additionalData);
    }
}

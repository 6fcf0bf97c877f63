/*
 * Base bean for provider-side resources, holding a pid and a name. Subclasses override
 * appendToStringFields and call it first, so every toString shows these two fields before their
 * own.
 */
package com.solbevo.vdi.provider.api.model.spec;

import com.solbevo.vdi.provider.api.util.StringHelper;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ProviderResourceSpec {
    String pid; // provider id
    String name;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("ProviderResourceSpec{");
        appendToStringFields(sb);
        sb.append("}");
        return sb.toString();
    }

    protected void appendToStringFields(StringBuilder sb) {
        StringHelper.appendField(sb,"pid", pid);
        StringHelper.appendField(sb,"name", name);
    }
}

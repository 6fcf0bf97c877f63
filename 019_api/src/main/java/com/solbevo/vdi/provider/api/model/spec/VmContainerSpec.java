/*
 * Describes the container a VM is placed in as a provider resource with a type and parent and path
 * strings. Unlike in GoldenImageSpec, parent here is a plain string rather than a nested spec.
 */
package com.solbevo.vdi.provider.api.model.spec;

import com.solbevo.vdi.provider.api.enums.VmContainerType;
import com.solbevo.vdi.provider.api.util.StringHelper;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class VmContainerSpec extends ProviderResourceSpec {
    VmContainerType type;
    String parent;
    String path;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("VmContainerSpec{");
        appendToStringFields(sb);
        sb.append("}");
        return sb.toString();
    }

    @Override
    protected void appendToStringFields(StringBuilder sb) {
        // Output order is pid, name, type, parent, path.
        super.appendToStringFields(sb);
        StringHelper.appendField(sb,"type", type);
        StringHelper.appendField(sb,"parent", parent);
        StringHelper.appendField(sb,"path", path);
    }
}

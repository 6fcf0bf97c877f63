/*
 * Holds extra VM attributes for a clone: a vTPM flag, a list of tags and a list of key-value
 * pairs. It is a plain bean rather than a provider resource, so toString lists its three fields
 * directly.
 */
package com.solbevo.vdi.provider.api.model.spec;

import com.solbevo.vdi.provider.api.model.PrimitiveValue;
import com.solbevo.vdi.provider.api.util.StringHelper;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class VmAttributesSpec {
    boolean vTpmEnabled;
    List<String> tags;
    List<PrimitiveValue<String>> keyValue;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("VmAttributesSpec{");
        StringHelper.appendField(sb,"vTpmEnabled", vTpmEnabled);
        StringHelper.appendField(sb,"tags", tags);
        StringHelper.appendField(sb,"keyValue", keyValue);
        sb.append("}");
        return sb.toString();
    }
}

/*
 * Describes a storage container as a provider resource whose only extra field is a free-form
 * string map. toString prints the inherited pid and name, followed by that map.
 */
package com.solbevo.vdi.provider.api.model.spec;

import com.solbevo.vdi.provider.api.util.StringHelper;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class StorageContainerSpec extends ProviderResourceSpec {
    Map<String, String> additionalData;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("StorageContainerSpec{");
        appendToStringFields(sb);
        sb.append("}");
        return sb.toString();
    }

    @Override
    protected void appendToStringFields(StringBuilder sb) {
        super.appendToStringFields(sb);
        StringHelper.appendField(sb,"additionalData", additionalData);
    }
}

/*
 * Describes one network attachment of a provider resource: a network type, MAC and IP address
 * strings, and a free-form string map. The address fields are plain strings that this class does
 * not check for format. CloneSpec and VmSpec each hold a list of these.
 */
package com.solbevo.vdi.provider.api.model.spec;

import com.solbevo.vdi.provider.api.enums.NetworkType;
import com.solbevo.vdi.provider.api.util.StringHelper;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class NetworkSpec extends ProviderResourceSpec {
    NetworkType type;
    String macAddress;
    String ipAddress;
    Map<String, String> additionalData;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("NetworkSpec{");
        appendToStringFields(sb);
        sb.append("}");
        return sb.toString();
    }

    @Override
    protected void appendToStringFields(StringBuilder sb) {
        super.appendToStringFields(sb);
        StringHelper.appendField(sb,"type", type);
        StringHelper.appendField(sb,"macAddress", macAddress);
        StringHelper.appendField(sb,"ipAddress", ipAddress);
        StringHelper.appendField(sb,"additionalData", additionalData);
    }
}

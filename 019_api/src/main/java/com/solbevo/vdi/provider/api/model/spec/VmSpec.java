/*
 * Describes an existing VM as a provider resource: its UUID and computer name, plus lists of its
 * network attachments and snapshots. toString prints the inherited pid and name first, then these
 * four fields.
 */
package com.solbevo.vdi.provider.api.model.spec;

import com.solbevo.vdi.provider.api.util.StringHelper;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class VmSpec extends ProviderResourceSpec {
    String vmUuid;
    String computerName;
    List<NetworkSpec> networkSpecs;
    List<SnapshotSpec> snapshotSpecs;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("VmSpec{");
        appendToStringFields(sb);
        sb.append("}");
        return sb.toString();
    }

    @Override
    protected void appendToStringFields(StringBuilder sb) {
        super.appendToStringFields(sb);
        StringHelper.appendField(sb,"vmUuid", vmUuid);
        StringHelper.appendField(sb,"computerName", computerName);
        // Both lists are handed to StringHelper as whole lists, so this class does not print each
        // element itself.
        StringHelper.appendField(sb,"networkSpecs", networkSpecs);
        StringHelper.appendField(sb,"snapshotSpecs", snapshotSpecs);
    }
}

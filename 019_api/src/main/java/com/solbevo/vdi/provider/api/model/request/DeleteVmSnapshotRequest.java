package com.solbevo.vdi.provider.api.model.request;

import static com.solbevo.vdi.provider.api.util.StringHelper.appendField;

import lombok.Getter;
import lombok.Setter;

/**
 * Represents a request to delete a snapshot of a specified VM (virtual machine).
 */
@Getter
@Setter
public class DeleteVmSnapshotRequest extends VmRequest {
    /*
     * Whether all snapshots of the VM are to be deleted.
     */
    boolean deleteAllSnapshots;

    /**
     * Only the name prefix changes from the base toString.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("DeleteVmSnapshotRequest{");
        appendToStringFields(sb);
        sb.append("}");
        return sb.toString();
    }

    @Override
    protected void appendToStringFields(StringBuilder sb) {
        // The inherited VM fields are appended before deleteAllSnapshots, which is primitive and
        // defaults to false.
        super.appendToStringFields(sb);
        appendField(sb, "deleteAllSnapshots", deleteAllSnapshots);
    }

}

package com.solbevo.vdi.provider.api.model.request;

/**
 * Represents a request to revert a snapshot of a specified VM (virtual machine).
 */
public class RevertVmSnapshotRequest extends VmRequest {

    /**
     * Only the name prefix changes. The fields printed are the inherited VmRequest ones.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("RevertVmSnapshotRequest{");
        appendToStringFields(sb);
        sb.append("}");
        return sb.toString();
    }
}

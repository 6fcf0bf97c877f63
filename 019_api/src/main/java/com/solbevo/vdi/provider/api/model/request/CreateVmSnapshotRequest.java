package com.solbevo.vdi.provider.api.model.request;

/**
 * Represents a request to create a snapshot for a specified VM (virtual machine).
 */
public class CreateVmSnapshotRequest extends VmRequest {

    /**
     * Only the name prefix changes. The fields printed are the inherited VmRequest ones.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("CreateVmSnapshotRequest{");
        appendToStringFields(sb);
        sb.append("}");
        return sb.toString();
    }
}

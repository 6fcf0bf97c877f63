package com.solbevo.vdi.provider.api.model.request;

/**
 * Represents a request to delete one or more VM (virtual machine) workloads.
 */
public class DeleteVmRequest extends VmRequest {

    /**
     * Only the name prefix changes. The fields printed are the inherited VmRequest ones.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("DeleteVmRequest{");
        appendToStringFields(sb);
        sb.append("}");
        return sb.toString();
    }
}

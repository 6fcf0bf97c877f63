/*
 * Requests VM information, adding a list of wanted info kinds to the VmRequest fields; toString
 * appends that list after the inherited fields.
 */
package com.solbevo.vdi.provider.api.model.request;

import static com.solbevo.vdi.provider.api.util.StringHelper.appendField;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Represents a request to retrieve information about a VM (Virtual Machine).
 */
@Getter
@Setter
public class GetVmRequest extends VmRequest {
    List<VmInfoType> vmInfoType;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("GetVmRequest{");
        appendToStringFields(sb);
        sb.append("}");
        return sb.toString();
    }

    @Override
    protected void appendToStringFields(StringBuilder sb) {
        super.appendToStringFields(sb);
        appendField(sb, "vmInfoType", vmInfoType);
    }

    /**
     * Kinds of VM information a caller can ask for; the list may combine several, such as PID and
     * POWER_STATE.
     */
    public enum VmInfoType {
        PID,
        POWER_STATE,
        ALL_INFO;
    }
}

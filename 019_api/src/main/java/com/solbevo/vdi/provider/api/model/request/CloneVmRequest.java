package com.solbevo.vdi.provider.api.model.request;

import com.solbevo.vdi.provider.api.model.spec.CloneSpec;

import static com.solbevo.vdi.provider.api.util.StringHelper.appendField;

import lombok.Getter;
import lombok.Setter;

/**
 * Request representing the specification for cloning one or more VMs.
 * This class extends {@link VmRequest} and encapsulates details of how VMs should be cloned, including network
 * usage based on a golden image.
 */
@Getter
@Setter
public class CloneVmRequest extends VmRequest {
    CloneSpec cloneSpec;
    /**
     * This field is primitive, so it is false until set.
     */
    boolean useGoldenImageNetwork;

    /**
     * Each request class overrides toString only to put its own name before the brace. The fields
     * come from the appendToStringFields chain.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("CloneVmRequest{");
        appendToStringFields(sb);
        sb.append("}");
        return sb.toString();
    }

    @Override
    protected void appendToStringFields(StringBuilder sb) {
        // Calling super first puts the inherited fields before cloneSpec.
        super.appendToStringFields(sb);
        appendField(sb, "cloneSpec", cloneSpec);
        appendField(sb, "useGoldenImageNetwork", useGoldenImageNetwork);
    }
}

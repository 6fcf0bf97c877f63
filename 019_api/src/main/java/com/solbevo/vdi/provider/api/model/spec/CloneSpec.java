/*
 * Holds every input of a clone request in one mutable bean: a disk type plus golden image,
 * container, network, policy, compute profile, VM container and VM attribute specs. Lombok
 * generates a getter and setter for each field. Nothing here checks or defaults a field, so any of
 * them may be left null.
 */
package com.solbevo.vdi.provider.api.model.spec;

import com.solbevo.vdi.provider.api.enums.DiskType;
import com.solbevo.vdi.provider.api.util.StringHelper;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CloneSpec {
    DiskType diskType;
    GoldenImageSpec goldenImageSpec;
    WorkloadContainerSpec workloadContainerSpec;
    ComputeContainerSpec computeContainerSpec;
    StorageContainerSpec storageContainerSpec;
    List<NetworkSpec> networkSpecs;
    List<PolicySpec> policySpecs;
    ComputeProfileSpec computeProfileSpec;
    VmContainerSpec vmContainerSpec;
    VmAttributesSpec vmAttributesSpec;

    @Override
    public String toString() {
        // This class does not extend ProviderResourceSpec, so it has no appendToStringFields to
        // reuse and names each field itself, in declaration order.
        StringBuilder sb = new StringBuilder("CloneSpec{");
        StringHelper.appendField(sb,"diskType", diskType);
        StringHelper.appendField(sb,"goldenImageSpec", goldenImageSpec);
        StringHelper.appendField(sb,"workloadContainerSpec", workloadContainerSpec);
        StringHelper.appendField(sb,"computeContainerSpec", computeContainerSpec);
        StringHelper.appendField(sb,"storageContainerSpec", storageContainerSpec);
        StringHelper.appendField(sb,"networkSpecs", networkSpecs);
        StringHelper.appendField(sb,"policySpecs", policySpecs);
        StringHelper.appendField(sb,"computeProfileSpec", computeProfileSpec);
        StringHelper.appendField(sb,"vmContainerSpec", vmContainerSpec);
        StringHelper.appendField(sb,"vmAttributesSpec", vmAttributesSpec);
        sb.append("}");
        return sb.toString();
    }
}

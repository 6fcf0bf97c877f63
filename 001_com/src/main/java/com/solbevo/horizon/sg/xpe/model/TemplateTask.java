/*
 * Reports a template operation as an XpeTask, with the VMs it touched and the ones that succeeded
 * or failed.
 */
package com.solbevo.horizon.sg.xpe.model;

import com.solbevo.horizon.sg.xpe.model.VirtualMachine.VirtualMachine;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;
import lombok.experimental.SuperBuilder;

/**
 * A task on a template: prepare, list its VMs, unprime or destroy, with the per-VM outcome.
 */
@SuperBuilder
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class TemplateTask extends XpeTask {
    private TemplateOperation templateOperation;
    private List<VirtualMachine> virtualMachinesList;
    private List<String> successfulVms;
    /**
     * Set separately from successfulVms and not derived from it here; failedVmsCount works the
     * same way.
     */
    private Integer successfulVmsCount;
    private List<String> failedVms;
    private Integer failedVmsCount;

    /**
     * A hand-written setter for virtualMachinesList under the singular name; like the generated
     * chained setVirtualMachinesList, it returns this.
     */
    public TemplateTask setVirtualMachineList(List<VirtualMachine> virtualMachineList) {
        this.virtualMachinesList = virtualMachineList;
        return this;
    }

    public enum TemplateOperation {
        PREPARE,
        LIST_VMS,
        UNPRIME,
        DESTROY,
        DELETE_TEMPLATE_CATEGORY
    }
}

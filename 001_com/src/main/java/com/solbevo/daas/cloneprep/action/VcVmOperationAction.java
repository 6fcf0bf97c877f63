/*
 * execute dispatches on the Operation fixed at construction. Operations that run as vCenter tasks
 * hand vcCallback to IVcConnection, while guest shutdown, guest reboot and a power off of a VM
 * that is already off complete at once by invoking the callback with Success. A CPException thrown
 * while issuing an operation becomes an Error completion through the same callback. In delete
 * workflows the overriding callback turns a CPVcObjectNotFoundException failure into success.
 */
package com.solbevo.daas.cloneprep.action;

import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.CPVcObjectNotFoundException;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.vcsubsystem.IVcConnection;
import com.solbevo.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.solbevo.daas.cloneprep.workflowengine.Task;

/**
 * Runs one operation on a VM of the vCenter: a power operation or its deletion. Powering off a VM
 * that is off does nothing. A guest shutdown only asks the guest; the caller waits for the power
 * off (see WaitThenPowerOffCloneAction). In the delete workflow a VM that is gone (or was not
 * found: a null moid) counts as done.
 */
public class VcVmOperationAction extends VcAction {
    private static final CPLogger logger = new CPLogger(VcVmOperationAction.class);

    /** The operation. */
    public enum Operation {
        POWER_ON,
        POWER_OFF,
        SHUTDOWN_GUEST,
        REBOOT_GUEST,
        RESET,
        DESTROY
    }

    /**
     * Execute parameters.
     */
    public static class ExecuteParam implements ActionInParam {
        private final String vmMoid;

        public ExecuteParam(String vmMoid) {
            this.vmMoid = vmMoid;
        }
    }

    private final Operation operation;
    private final boolean isDelete;

    public VcVmOperationAction(Task parentTask, IVcConnection vcConnection, Operation operation, boolean isDelete) {
        super(parentTask, vcConnection, null);
        this.operation = operation;
        this.isDelete = isDelete;
        // DESTROY weighs 20 shares and every other operation 10.
        this.mSharesNum = operation == Operation.DESTROY ? 20 : 10;
        this.vcCallback = new VcCompletionCallback(this) {
            @Override
            public void invoke(VcTaskStatus status, Object result) {
                // Only delete workflows, and only not-found failures, are rewritten; every other
                // outcome goes to the base callback unchanged.
                if (status != VcTaskStatus.Success && isDelete && result instanceof CPVcObjectNotFoundException) {
                    logger.info("VM already gone during {}; treating it as done", operation);
                    // Passes a null result so the base callback records a plain success.
                    super.invoke(VcTaskStatus.Success, null);
                    return;
                }
                super.invoke(status, result);
            }
        };
    }

    public Operation getOperation() {
        return operation;
    }

    @Override
    public void execute(ActionInParam actionParams) throws CPException {
        Assert.that(actionParams instanceof ExecuteParam, "ActionInParam is of the wrong type: " + actionParams);
        String vmMoid = ((ExecuteParam) actionParams).vmMoid;
        // A null moid is accepted only in a delete workflow; elsewhere it fails at the assert
        // below.
        if (vmMoid == null && isDelete) {
            logger.info("VM already gone; {} has nothing to do", operation);
            vcCallback.invoke(VcTaskStatus.Success, null);
            return;
        }
        Assert.notNull(vmMoid, "Null vm moid passed.");
        logger.debug("{} of VM {}", operation, vmMoid);
        try {
            switch (operation) {
                case POWER_ON:
                    vcConnection.powerOn(vmMoid, vcCallback);
                    break;
                case POWER_OFF:
                    // The power-state check can itself throw CPException, which the catch below
                    // turns into a failed result.
                    if (vcConnection.isVmPoweredOff(vmMoid)) {
                        vcCallback.invoke(VcTaskStatus.Success, null);
                    } else {
                        vcConnection.powerOff(vmMoid, vcCallback);
                    }
                    break;
                case SHUTDOWN_GUEST:
                    // The guest is asked only while the VM is on; either way the action succeeds
                    // at once, because the power off is waited for elsewhere.
                    if (!vcConnection.isVmPoweredOff(vmMoid)) {
                        shutdownGuest(vmMoid);
                    }
                    vcCallback.invoke(VcTaskStatus.Success, null);
                    break;
                case REBOOT_GUEST:
                    // rebootGuest takes no callback, so success is reported as soon as the request
                    // returns without throwing.
                    vcConnection.rebootGuest(vmMoid);
                    vcCallback.invoke(VcTaskStatus.Success, null);
                    break;
                case RESET:
                    vcConnection.reset(vmMoid, vcCallback);
                    break;
                case DESTROY:
                    vcConnection.destroyVm(vmMoid, vcCallback);
                    break;
                default:
                    // Each of the six constants has a case, so this is reached only by a constant
                    // without one.
                    throw new CPException("Unknown VM operation " + operation);
            }
        } catch (CPException e) {
            // Failures raised while issuing the operation complete the action through the same
            // callback as vCenter task failures.
            vcCallback.invoke(VcTaskStatus.Error, e);
        }
    }

    /**
     * A guest that cannot be asked (no tools) is left to the hard power off that follows.
     */
    private void shutdownGuest(String vmMoid) {
        try {
            vcConnection.shutdownGuest(vmMoid);
        } catch (CPException e) {
            // The failure is only logged; the action still completes with success.
            logger.warn("Guest shutdown of {} failed, it will be powered off: {}", vmMoid, e.getMessage());
        }
    }
}

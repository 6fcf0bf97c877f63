/*
 * Resets one VM through the provider connection, optionally checking first that the VM is not
 * powered off. When checkPowerState is set, execute requires a ResetVmAction.ExecuteParam carrying
 * the VM's current info. A VM reported OFF fails the action through providerCallback. Any other
 * case goes on to resetVM, whose result arrives through the same callback.
 */
package com.solbevo.daas.cloneprep.action.cpe;

import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.dataobject.TaskStateDo;
import com.solbevo.daas.cloneprep.model.cpe.ClonePowerSpec;
import com.solbevo.daas.cloneprep.model.cpe.VmInfo;
import com.solbevo.daas.cloneprep.providersubsystem.IProviderConnection;
import com.solbevo.daas.cloneprep.providersubsystem.ProviderTaskStatus;
import com.solbevo.daas.cloneprep.workflowengine.Task;

/**
 * ResetVmAction is used to reset a VM.
 */
public class ResetVmAction extends CpeAction {
    private static final CPLogger logger = new CPLogger(ResetVmAction.class);
    final ClonePowerSpec powerSpec;
    final int cloneIndex;
    private final boolean checkPowerState;

    /**
     * ExecuteParam is used to pass the VM information to the action during execution.
     * It contains the VM information that can be used to check the power state.
     * If the VM is powered off, the action fails instead of resetting it.
     */
    public static class ExecuteParam implements ActionInParam {
        /**
         * May be null, in which case execute skips the power check and resets the VM.
         */
        private final VmInfo vmInfo;
        public ExecuteParam(final VmInfo vmInfo) {
            this.vmInfo = vmInfo;
        }
        public VmInfo getVmInfo() {
            return vmInfo;
        }
    }

    /**
     * checkPowerState decides whether execute reads its ActionInParam at all; when it is false,
     * the parameter is ignored.
     */
    public ResetVmAction(final Task parentTask, final IProviderConnection providerConnection, ClonePowerSpec powerSpec, int cloneIndex, boolean checkPowerState) {

        super(parentTask, providerConnection);
        this.powerSpec=powerSpec;
        this.cloneIndex=cloneIndex; 
        logger.debug("Creating a new ResetVmAction for Task {}", parentTask);
        this.checkPowerState = checkPowerState;

        mSharesNum = cpeActionShares.getResetVmShares();
    }
    @Override
    public void execute(final ActionInParam actionParams) throws CPException {
        // The cancel check comes first, before any logging or provider call.
        Assert.that(getResult() != TaskStateDo.CompletionResult.Canceled, "Executing a canceled action.");

        logger.debug("Executing action {}", this);
        if (checkPowerState) {
            VmInfo vmInfo = null;
            if (actionParams instanceof ResetVmAction.ExecuteParam) {
                vmInfo = ((ResetVmAction.ExecuteParam) actionParams).getVmInfo();
            } else {
                // Any other parameter type, including null, goes to Assert.fail, because
                // instanceof is false for null.
                Assert.fail("Invalid ActionInParam for Reset: " + actionParams);
            }
            // Only OFF blocks the reset; ON, any other state, or missing info goes on to resetVM.
            if (vmInfo != null && VmInfo.PowerState.OFF.equals(vmInfo.powerState)) {
                logger.error("VM: {} is powered off. Cannot reset VM.", vmInfo.name);
                // The failure is reported through the callback and the method returns normally
                // without throwing.
                providerCallback.onFailure(ProviderTaskStatus.Error, new CPException("Cannot reset a powered off VM."));
                return;
            }
        }
        providerConnection.resetVM(powerSpec, cloneIndex, providerCallback);
    }
}

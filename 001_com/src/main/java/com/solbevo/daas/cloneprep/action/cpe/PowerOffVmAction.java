package com.solbevo.daas.cloneprep.action.cpe;

import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.dataobject.TaskStateDo;
import com.solbevo.daas.cloneprep.model.cpe.ClonePowerSpec;
import com.solbevo.daas.cloneprep.model.cpe.VmInfo;
import com.solbevo.daas.cloneprep.providersubsystem.IProviderConnection;
import com.solbevo.daas.cloneprep.workflowengine.Task;

/**
 * PowerOffVmAction is used to power off a VM.
 */

public class PowerOffVmAction extends CpeAction {
    private static final CPLogger logger = new CPLogger(PowerOffVmAction.class);
    final ClonePowerSpec powerSpec;
    final int cloneIndex;
    /**
     * When true, execute requires an ExecuteParam and skips the power-off if the VM is reported
     * OFF.
     */
    private final boolean checkPowerState;

    /**
     * ExecuteParam is used to pass the VM information to the action during execution.
     * It contains the VM information that can be used to check the power state.
     * For now it is used only for checking the power state of the VM.
     * If the VM is already powered off, then the action will be completed successfully.
     * If the VM is not powered off, then the action will power off the VM.
     */
    public static class ExecuteParam implements ActionInParam {
        private final VmInfo vmInfo;
        public ExecuteParam(VmInfo vmInfo) {
            this.vmInfo = vmInfo;
        }
        public VmInfo getVmInfo() {
            return vmInfo;
        }
    }

    public PowerOffVmAction(final Task parentTask, final IProviderConnection providerConnection, ClonePowerSpec powerSpec, int cloneIndex, boolean checkPowerState) {

        super(parentTask, providerConnection);
        this.powerSpec=powerSpec;
        this.cloneIndex=cloneIndex;
        logger.debug("Creating a new PowerOffVmAction for Task {}", parentTask);

        mSharesNum = cpeActionShares.getPowerOffVmShares();
        this.checkPowerState = checkPowerState;
    }

    @Override
    public void execute(final ActionInParam actionParams) throws CPException {
        // A canceled action must not reach the provider or fire its callback.
        Assert.that(getResult() != TaskStateDo.CompletionResult.Canceled, "Executing a canceled action.");

        logger.debug("Executing action {}", this);
        if (checkPowerState) {
            VmInfo vmInfo = null;
            if (actionParams instanceof PowerOffVmAction.ExecuteParam) {
                vmInfo = ((PowerOffVmAction.ExecuteParam) actionParams).getVmInfo();
            } else {
                // A null or foreign parameter is rejected only when checkPowerState is set;
                // otherwise actionParams is never read.
                Assert.fail("Invalid ActionInParam for PowerOff: " + actionParams);
            }
            // A null VmInfo, or any state other than OFF, goes on to the provider power-off.
            if (vmInfo != null && VmInfo.PowerState.OFF.equals(vmInfo.powerState)) {
                logger.debug("VM: {} is already powered off.", vmInfo.name);
                // An already powered-off VM counts as success without contacting the provider, so
                // repeating the action is harmless.
                providerCallback.onSuccess();
                return;
            }
        }
        providerConnection.powerOffVM(powerSpec, cloneIndex, providerCallback);

    }
}

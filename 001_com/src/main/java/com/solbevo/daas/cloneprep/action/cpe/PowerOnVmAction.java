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
 * PowerOnVmAction is used to power on a VM.
 */
public class PowerOnVmAction extends CpeAction {
    private static final CPLogger logger = new CPLogger(PowerOnVmAction.class);
    final ClonePowerSpec powerSpec;
    final int cloneIndex;
    private final boolean checkPowerState;
    /**
     * Kept across calls. A later execute with null params reuses the VmInfo from an earlier
     * ExecuteParam.
     */
    private VmInfo vmInfo;

    /**
     * ExecuteParam is used to pass the VM information to the action during execution.
     * It contains the VM information that can be used to check the power state.
     * If the VM is already powered on, then the action will be completed successfully.
     * If the VM is not powered on, then the action will power on the VM.
     */
    public static class ExecuteParam implements ActionInParam {
        private final VmInfo vmInfo;
        public ExecuteParam(final VmInfo vmInfo) {
            this.vmInfo = vmInfo;
        }
        public VmInfo getVmInfo() {
            return vmInfo;
        }
    }

    public PowerOnVmAction(final Task parentTask, final IProviderConnection providerConnection, ClonePowerSpec powerSpec, int cloneIndex, boolean checkPowerState) {

        super(parentTask, providerConnection);
        this.powerSpec=powerSpec;
        this.cloneIndex=cloneIndex;
        logger.debug("Creating a new PowerOnVmAction for Task {}", parentTask);
        mSharesNum = cpeActionShares.getPowerOnVmShares();
        this.checkPowerState = checkPowerState;
    }

    /**
     * Copies the VM's moid into the clone spec at cloneIndex so the provider powers on the VM the
     * caller named. Null params leave the spec unchanged; a non-null parameter must be an
     * ExecuteParam whose VmInfo has a moid.
     */
    private void extractActionParams(final ActionInParam actionParams) {
        if (actionParams == null) {
            return;
        }
        if (actionParams instanceof PowerOnVmAction.ExecuteParam) {
            this.vmInfo = ((PowerOnVmAction.ExecuteParam) actionParams).getVmInfo();
            if (vmInfo != null && vmInfo.moid != null) {
                // This writes into the passed-in ClonePowerSpec, so every holder of that object
                // sees the new moid. cloneIndex must lie within singleCloneSpecs.
                powerSpec.singleCloneSpecs[cloneIndex].cloneMOID = vmInfo.moid;
            } else {
                Assert.fail("Failed to retrieve VM MOID from action params");
            }
        } else {
            Assert.fail("Invalid ActionInParam for PowerOnVmAction: " + actionParams);
        }
    }

    @Override
    public void execute(final ActionInParam actionParams) throws CPException {
        Assert.that(getResult() != TaskStateDo.CompletionResult.Canceled, "Executing a canceled action.");

        logger.debug("Executing action {}", this);
        // Runs even when checkPowerState is false, so the moid is applied in both cases.
        extractActionParams(actionParams);
        if (checkPowerState) {
            // Unlike power-off, a missing VmInfo is not treated as a VM that needs powering on;
            // the check requires it.
            Assert.that(vmInfo != null, "VmInfo is required to check power state");
            if (VmInfo.PowerState.ON.equals(vmInfo.powerState)) {
                logger.debug("VM: {} is already powered on.", vmInfo.name);
                // An already powered-on VM counts as success without a provider call.
                providerCallback.onSuccess();
                return;
            }
        }
        providerConnection.powerOnVM(powerSpec, cloneIndex, providerCallback);
    }
}

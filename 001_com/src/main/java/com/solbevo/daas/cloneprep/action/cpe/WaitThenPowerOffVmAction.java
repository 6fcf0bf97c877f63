/*
 * Gives a clone VM a short time to power off by itself and forces a provider power-off if it is
 * still on. execute polls the power state every 15 s within a 30 s window and reports success
 * through the callback as soon as the VM is off. Otherwise it calls powerOffVM, and the callback
 * receives that call's result.
 */
package com.solbevo.daas.cloneprep.action.cpe;

import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.common.util.CpeUtil;
import com.solbevo.daas.cloneprep.dataobject.TaskStateDo;
import com.solbevo.daas.cloneprep.model.cpe.ClonePowerSpec;
import com.solbevo.daas.cloneprep.model.cpe.VmInfo;
import com.solbevo.daas.cloneprep.model.cpe.VmInfoSpec;
import com.solbevo.daas.cloneprep.providersubsystem.IProviderConnection;
import com.solbevo.daas.cloneprep.workflowengine.Task;

/**
 * Action that waits a short time for a VM to power off and powers it off if it is still on.
 */
public class WaitThenPowerOffVmAction extends LargeSharesCpeAction {
    private static final CPLogger logger = new CPLogger(WaitThenPowerOffVmAction.class);

    private static final int DEFAULT_WAIT_TIME_IN_MILLI = 30 * 1000;
    private static final int DEFAULT_SLEEP_TIME_IN_MILLI = 15 * 1000;

    private final ClonePowerSpec powerSpec;
    private final int cloneIndex;
    private final String vmName;

    public WaitThenPowerOffVmAction(Task parentTask, IProviderConnection providerConnection, ClonePowerSpec powerSpec,
            int cloneIndex) {
        super(parentTask, providerConnection);
        this.powerSpec = powerSpec;
        this.cloneIndex = cloneIndex;
        vmName = powerSpec.singleCloneSpecs[cloneIndex].cloneName;
        logger.debug("Creating a new WaitThenPowerOffVmAction for Task {}", parentTask);
        // The share count is fixed at 30 and does not follow the wait constants.
        mSharesNum = 30;
    }

    /**
     * Builds a fresh VmInfoSpec from powerSpec on every call; a lookup error or null info counts
     * as still on, which leads to a forced power-off once the window ends.
     */
    private boolean isVmPoweredOff() {
        VmInfo vmInfo = null;

        VmInfoSpec vmInfoSpec =
                CpeUtil.buildVmInfoSpec(powerSpec.templateSpec, powerSpec.workloadContainerSpec, powerSpec.singleCloneSpecs);
        try {
            vmInfo = providerConnection.getVMInfo(vmInfoSpec, cloneIndex);
        } catch (CPException e) {
            logger.warn("Error while getting VM {} info: {}", vmName, e.getMessage());
        }
        if (vmInfo == null) {
            logger.warn("Failed to get VM {} Info", vmName);
            return false;
        }
        logger.debug("VM {} power state: {}", vmName, vmInfo.powerState.toString());

        if (VmInfo.PowerState.OFF.equals(vmInfo.powerState)) {
            return true;
        }

        return false;
    }

    @Override
    public void execute(ActionInParam actionParams) throws CPException {
        Assert.that(getResult() != TaskStateDo.CompletionResult.Canceled, "Executing a canceled action.");
        logger.debug("Executing action {}", this);
        markExecutionStartTime();

        long startTime = System.currentTimeMillis();
        // With a 30000 ms window and 15000 ms sleeps, this usually checks twice, at about 0 s and
        // 15 s, before the elapsed time reaches the limit.
        while (System.currentTimeMillis() - startTime < DEFAULT_WAIT_TIME_IN_MILLI) {
            if (isVmPoweredOff()) {
                logger.debug("VM {} is powered off.", vmName);
                providerCallback.onSuccess();
                return;
            } else {
                logger.debug("VM {} is not powered off. Waiting for power off.", vmName);
                try {
                    Thread.sleep(DEFAULT_SLEEP_TIME_IN_MILLI);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    logger.debug("WaitThenPowerOffVm {} interrupted.", vmName);
                    // An interrupt skips the rest of the wait and goes straight to the forced
                    // power-off.
                    break;
                }
            }
        }

        logger.debug("VM {} is not powered off. Initiating power off.", vmName);
        // There is no last power-state check before this call, so a VM that went off during the
        // final sleep still receives a power-off request.
        providerConnection.powerOffVM(powerSpec, cloneIndex, providerCallback);
    }
}

/*
 * Restarts one VM through the provider connection, optionally refusing when the VM is reported as
 * powered off. With checkPowerState set, execute needs a RestartVmAction.ExecuteParam, and an OFF
 * state fails the action through providerCallback. Whether the hypervisor supports ACPI power
 * operations is read once in the constructor. That setting decides whether execute sends a
 * follow-up restart.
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
 * RestartVmAction is used to restart a VM.
 */
public class RestartVmAction extends CpeAction {

    private static final CPLogger logger = new CPLogger(RestartVmAction.class);
    final  ClonePowerSpec powerSpec;
    final int cloneIndex;
    private final boolean checkPowerState;
    private final boolean isAcpiOperation;
    /**
     * Multiplied by 1000 in execute, giving a 3000 ms wait.
     */
    private static final int ACPI_OPERATION_DELAY_SEC = 3;


    /**
     * ExecuteParam is used to pass the VM information to the action during execution.
     * It contains the VM information that can be used to check the power state.
     * If the VM is powered off, the action fails instead of restarting it.
     */
    public static class ExecuteParam implements ActionInParam {
        /**
         * May be null, in which case the power check passes and the restart goes ahead.
         */
        private final VmInfo vmInfo;
        public ExecuteParam(final VmInfo vmInfo) {
            this.vmInfo = vmInfo;
        }
        public VmInfo getVmInfo() {
            return vmInfo;
        }
    }

    public RestartVmAction(final Task parentTask, final IProviderConnection providerConnection,
                           ClonePowerSpec powerSpec, int cloneIndex, boolean checkPowerState) {
        super(parentTask, providerConnection);
        this.powerSpec=powerSpec;
        this.cloneIndex=cloneIndex; 
        logger.debug("Creating a new RestartVmAction for Task {}", parentTask);
        this.checkPowerState = checkPowerState;

        mSharesNum = cpeActionShares.getRestartVmShares();

        // The connection is queried here, so providerConnection must be non-null when the action
        // is built. The capability is stored once and is not read again during execute.
        this.isAcpiOperation = providerConnection.getHypervisorCapabilities().isACPIPowerOperationSupported();
    }

    @Override
    public void execute(final ActionInParam actionParams) throws CPException {
        Assert.that(getResult() != TaskStateDo.CompletionResult.Canceled, "Executing a canceled action.");

        logger.debug("Executing action {}", this);
        if (checkPowerState) {
            VmInfo vmInfo = null;
            if (actionParams instanceof RestartVmAction.ExecuteParam) {
                vmInfo = ((RestartVmAction.ExecuteParam) actionParams).getVmInfo();
            } else {
                 // A null parameter also lands here, because instanceof is false for null.
                 Assert.fail("Invalid ActionInParam for Restart: " + actionParams);
            }
            // Only an OFF state stops the restart; any other state continues.
            if (vmInfo != null && VmInfo.PowerState.OFF.equals(vmInfo.powerState)) {
                logger.error("VM: {} is powered off. Cannot restart VM.", vmInfo.name);
                providerCallback.onFailure(ProviderTaskStatus.Error, new CPException("Cannot restart a powered off VM."));
                return;
            }
        }

        // With ACPI power operations, a second restart without callback follows after a short delay
        providerConnection.restartVM(powerSpec, cloneIndex, providerCallback);
        if (isAcpiOperation) {
            logger.debug("ACPI reboot initiated for VM. Waiting {} seconds before trying 2nd reboot.", ACPI_OPERATION_DELAY_SEC);
            try {
                // This sleep blocks the calling thread for the whole delay, so on ACPI hosts
                // execute returns at least 3 seconds later.
                Thread.sleep(ACPI_OPERATION_DELAY_SEC * 1000);
            } catch (InterruptedException e) {
                // The interrupt is logged and the second restart still runs.
                logger.warn("Thread interrupted while waiting for ACPI operation. Continuing with normal reboot.");
            }
            // Passing null means only the first request reports its outcome through
            // providerCallback.
            providerConnection.restartVM(powerSpec, cloneIndex, null);
        }
    }
}

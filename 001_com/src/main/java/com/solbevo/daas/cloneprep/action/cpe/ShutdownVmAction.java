/*
 * Shuts down one clone VM through the provider connection and can skip the provider call when the
 * VM is already off. execute checks the power state only when checkPowerState is set: on the first
 * attempt it trusts the VmInfo passed in an ExecuteParam, and on retries it asks the provider
 * again. When the hypervisor supports ACPI power operations, a custom callback takes the first
 * successful provider result, sleeps 30 seconds and re-reads the power state. If the VM is still
 * on, the callback reports a retryable fault once. The flags isAcpiShutdown and
 * isAcpiShutdownRetried are shared between the action and that inner callback, and
 * handleProviderResult requests a retry for retryable or INVALID_STATE errors.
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
import com.solbevo.daas.cloneprep.providersubsystem.ProviderTaskResult;
import com.solbevo.daas.cloneprep.providersubsystem.ProviderTaskStatus;
import com.solbevo.daas.cloneprep.service.Fault;
import com.solbevo.daas.cloneprep.workflowengine.Task;

public class ShutdownVmAction extends LargeSharesCpeAction {
    private static final CPLogger logger = new CPLogger(ShutdownVmAction.class);

    public static class ExecuteParam implements ActionInParam {
        private final VmInfo vmInfo;

        public ExecuteParam(VmInfo vmInfo) {
            this.vmInfo = vmInfo;
        }

        public VmInfo getVmInfo() {
            return vmInfo;
        }
    };

    public class ProviderShutdownVmCallback extends ProviderCompletionCallback {

        public ProviderShutdownVmCallback(CpeAction parent) {
            super(parent);
        }

        /*
         * Invoked upon completing the provider operation
         */
        @Override
        public void invoke(ProviderTaskResult taskResult) {
            // Only the first successful ACPI result is verified; once isAcpiShutdownRetried is
            // set, and for null or non-success results, the base callback handles completion as
            // usual.
            if (isAcpiShutdown && !isAcpiShutdownRetried && taskResult != null &&
                    taskResult.status == ProviderTaskStatus.Success) {
                try {
                    verifyAcpiShutdown();
                } catch (CPException e) {
                    onFailure(ProviderTaskStatus.Error, e);
                }
            } else {
                super.invoke(taskResult);
            }
        }

        /*
         * Verify the VM is in powered off state after ACPI shutdown.
         */
        private void verifyAcpiShutdown() throws CPException {
            logger.debug("Waiting for VM {} to shutdown after ACPI shutdown.", vmName);

            try {
                // 30 seconds times 1000 gives a 30000 ms pause; if interrupted, the flag is
                // restored and the power state is still checked.
                Thread.sleep(acpiShutdownWaitTimeInSeconds * 1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                logger.warn("Wait for retry ACPI shutdown interrupted.");
            }

            if (isVmShutdown()) {
                onSuccess();
            } else {
                // This is set before throwing so that the retried shutdown's success goes straight
                // to super.invoke, which limits verification to one round.
                isAcpiShutdownRetried = true;

                // Throwing a retryable fault will force a retry.
                throw new CPException("VM is still ON after ACPI shutdown. VM: " + vmName,
                        Fault.FaultType.CAPACITY_PROVIDER_FAULT_RETRYABLE);
            }
        }
    }

    private final ClonePowerSpec powerSpec;
    private final int cloneIndex;
    private final boolean checkPowerState;
    private final String vmName;
    private boolean isAcpiShutdown = false;
    private boolean isAcpiShutdownRetried = false;
    private final int acpiShutdownWaitTimeInSeconds = 30;

    public ShutdownVmAction(Task parentTask, IProviderConnection providerConnection, ClonePowerSpec powerSpec,
            int cloneIndex, boolean checkPowerState) {
        super(parentTask, providerConnection);
        // Precondition: cloneIndex must be a valid index into singleCloneSpecs, or the vmName
        // lookup below would fail.
        Assert.that(powerSpec != null && powerSpec.singleCloneSpecs != null &&
                powerSpec.singleCloneSpecs.length > cloneIndex);
        this.powerSpec = powerSpec;
        this.cloneIndex = cloneIndex;
        this.checkPowerState = checkPowerState;
        logger.debug("Creating a new ShutdownVmAction for Task {}", parentTask);
        mSharesNum = cpeActionShares.getShutdownVmShares(acpiShutdownWaitTimeInSeconds);
        vmName = powerSpec.singleCloneSpecs[cloneIndex].cloneName;

        // Without ACPI support the inherited providerCallback is kept and no post-shutdown
        // verification takes place.
        if (providerConnection.getHypervisorCapabilities().isACPIPowerOperationSupported()) {
            isAcpiShutdown = true;
            providerCallback = new ProviderShutdownVmCallback(this);
        }
    }

    /**
     * Uses the caller's VmInfo snapshot; a null VmInfo or any state other than OFF counts as still
     * running, and any other parameter type fails the assertion.
     */
    private boolean isVmShutdown(ActionInParam actionParams) {
        VmInfo vmInfo = null;

        if (actionParams instanceof ExecuteParam param) {
            vmInfo = param.getVmInfo();
        } else {
            Assert.fail("Invalid ActionInParam for Shutdown: " + actionParams);
        }

        if (vmInfo != null && VmInfo.PowerState.OFF.equals(vmInfo.powerState)) {
            logger.debug("VM: {} is already shut down. No action needed.", vmInfo.name);
            return true;
        }

        return false;
    }

    /**
     * Builds a fresh VmInfoSpec from powerSpec and queries the provider; a lookup error is logged
     * and reported as not off, so a shutdown is still issued.
     */
    private boolean isVmShutdown() {
        VmInfo vmInfo = null;
        VmInfoSpec vmInfoSpec =
                CpeUtil.buildVmInfoSpec(powerSpec.templateSpec, powerSpec.workloadContainerSpec, powerSpec.singleCloneSpecs);
        try {
            vmInfo = providerConnection.getVMInfo(vmInfoSpec, cloneIndex);
        } catch (CPException e) {
            logger.error("Error getting VM info for {}: {}", vmName, e.getMessage());
            return false;
        }
        if (vmInfo != null && VmInfo.PowerState.OFF.equals(vmInfo.powerState)) {
            logger.debug("VM {} is in shutdown state.", vmName);
            return true;
        }
        return false;
    }

    @Override
    public void execute(ActionInParam actionParams) throws CPException {
        Assert.that(getResult() != TaskStateDo.CompletionResult.Canceled, "Executing a canceled action.");
        logger.debug("Executing action {}", this);
        markExecutionStartTime();

        boolean isVmShutdown;
        if (checkPowerState) {
            // The snapshot in actionParams is only trusted on the first attempt, because on a
            // retry the VM may have changed state since it was taken.
            if (currentRetryCount == 0 && actionParams != null) {
                isVmShutdown = isVmShutdown(actionParams);
            } else {
                // Query the provider for the current power state.
                isVmShutdown = isVmShutdown();
            }

            if (isVmShutdown) {
                // Completes the action through the callback without any provider call.
                providerCallback.onSuccess();
                return;
            }
        }

        providerConnection.shutdownVM(powerSpec, cloneIndex, providerCallback);
    }

    @Override
    protected ProviderTaskStatus handleProviderResult(ProviderTaskStatus status,
            Object taskResultData, CPException exception, RetryOperation retryAction) throws CPException {
        Assert.notNull(retryAction, "retryAction param is null");
        // Retry defaults to off and is only enabled for an Error status carrying a retryable or
        // INVALID_STATE fault; the status itself is passed back unchanged.
        retryAction.retry = false;

        if (status == ProviderTaskStatus.Success) {
            logger.debug("ShutdownVmAction succeeded");
        } else if (status == ProviderTaskStatus.Error &&
                exception != null &&
                (exception.getFaultType().isRetryable() ||
                 exception.getFaultType().equals(Fault.FaultType.INVALID_STATE))) {
            retryAction.retry = true;
        }
        return status;
    }
}

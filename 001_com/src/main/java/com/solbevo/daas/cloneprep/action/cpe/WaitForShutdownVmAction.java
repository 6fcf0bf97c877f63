/*
 * Waits for a clone VM to power off without issuing any shutdown itself. execute first applies an
 * optional MOID from ExecuteParam, then returns success at once if the VM is already off.
 * Otherwise it sleeps for the initial wait and polls the power state every sleepTimeInMilli until
 * waitTimeInMilli has passed. A timeout or an interrupt ends in onFailure. The whole wait blocks
 * the calling thread.
 */
package com.solbevo.daas.cloneprep.action.cpe;

import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.model.cpe.VmInfo;
import com.solbevo.daas.cloneprep.model.cpe.VmInfoSpec;
import com.solbevo.daas.cloneprep.providersubsystem.IProviderConnection;
import com.solbevo.daas.cloneprep.providersubsystem.ProviderTaskStatus;
import com.solbevo.daas.cloneprep.workflowengine.Task;

/**
 * Action to wait for shutdown of a VM. Fails if the VM is not powered off within the wait time.
 */
public class WaitForShutdownVmAction extends LargeSharesCpeAction {
    static final CPLogger logger = new CPLogger(WaitForShutdownVmAction.class);

    /**
     * With the defaults there is a 30 s initial pause, a 300 s polling window and a 15 s interval
     * between checks.
     */
    static final int DEFAULT_INITIAL_WAIT_TIME_IN_MILLI = 30 * 1000;
    static final int DEFAULT_WAIT_TIME_IN_MILLI = 300 * 1000;
    static final int DEFAULT_SLEEP_TIME_IN_MILLI = 15 * 1000;

    public static class ExecuteParam implements ActionInParam {
        private final String vmMOID;

        public ExecuteParam(String vmMOID) {
            this.vmMOID = vmMOID;
        }

        public String getVmMOID() {
            return vmMOID;
        }
    };

    final VmInfoSpec infoSpec;
    final int cloneIndex;
    final int initialWaitTimeInMilli;
    final int waitTimeInMilli;
    final int sleepTimeInMilli;
    final String vmName;

    public WaitForShutdownVmAction(
            Task parentTask, IProviderConnection providerConnection, VmInfoSpec infoSpec, int cloneIndex, int initialWaitTimeInMilli,
            int waitTimeInMilli,
            int sleepTimeInMilli) {
        super(parentTask, providerConnection);
        this.infoSpec = infoSpec;
        this.cloneIndex = cloneIndex;
        this.initialWaitTimeInMilli = initialWaitTimeInMilli;
        this.waitTimeInMilli = waitTimeInMilli;
        this.sleepTimeInMilli = sleepTimeInMilli;
        vmName = infoSpec.singleVmInfoSpecs[cloneIndex].vmName;
        logger.debug("Creating a new WaitForShutdownVmAction for Task {}", parentTask);
        // Shares equal the total wait in whole seconds; with the defaults that is (30000 + 300000)
        // / 1000 = 330.
        mSharesNum = (initialWaitTimeInMilli + waitTimeInMilli) / 1000;
    }

    public WaitForShutdownVmAction(Task parentTask, IProviderConnection providerConnection, VmInfoSpec infoSpec, int cloneIndex) {
        this(parentTask, providerConnection, infoSpec, cloneIndex, DEFAULT_INITIAL_WAIT_TIME_IN_MILLI, DEFAULT_WAIT_TIME_IN_MILLI,
                DEFAULT_SLEEP_TIME_IN_MILLI);
    }

    /**
     * Null params keep the MOID already in infoSpec; an ExecuteParam with a null MOID or a
     * different parameter type fails the assertion.
     */
    private void extractActionParams(ActionInParam actionParams) {
        if (actionParams == null) {
            return;
        }

        if (actionParams instanceof ExecuteParam param) {
            String vmMOID = param.getVmMOID();
            if (vmMOID != null) {
                infoSpec.singleVmInfoSpecs[cloneIndex].vmMOID = vmMOID;
            } else {
                Assert.fail("Failed to retrieve VM MOID from action params");
            }
        } else {
            Assert.fail("Invalid ActionInParam for WaitForShutdownVmAction: " + actionParams);
        }
    }

    /**
     * A lookup error and a null result both count as not shut down, so polling simply continues.
     */
    private boolean isVmShutdown() {
        VmInfo vmInfo = null;
        try {
            vmInfo = providerConnection.getVMInfo(infoSpec, cloneIndex);
        } catch (CPException e) {
            logger.warn("Error while getting VM {} info: {}", vmName, e.getMessage());
        }
        if (vmInfo == null) {
            logger.warn("Failed to get VM {} Info", vmName);
            return false;
        }
        logger.debug("VM {} power state: {}", vmName, vmInfo.powerState.toString());

        if (VmInfo.PowerState.OFF.equals(vmInfo.powerState)) {
            logger.debug("VM {} is in shutdown state.", vmName);
            return true;
        }

        return false;
    }

    @Override
    public void execute(ActionInParam actionParams) throws CPException {
        markExecutionStartTime();
        logger.debug("Executing action {}", this);
        extractActionParams(actionParams);

        if (isVmShutdown()) {
            logger.debug("VM {} is already in shutdown state.", vmName);
            providerCallback.onSuccess();
            return;
        }

        logger.debug("Waiting for VM {} to shutdown.", vmName);
        try {
            // An interrupt here only logs; the restored interrupt flag makes the first sleep in
            // the loop throw at once, so the loop checks once and then ends in the timeout
            // failure.
            Thread.sleep(initialWaitTimeInMilli);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            logger.debug("WaitForShutdownVM {} interrupted. Continuing", vmName);
        }

        long startTime = System.currentTimeMillis();
        // The window starts after the initial wait; with the defaults that allows about 20 checks
        // spaced 15 s apart, plus the time each query takes.
        while (System.currentTimeMillis() - startTime < waitTimeInMilli) {
            if (isVmShutdown()) {
                providerCallback.onSuccess();
                return;
            } else {
                try {
                    Thread.sleep(sleepTimeInMilli);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    logger.debug("WaitForShutdownVM {} interrupted.", vmName);
                    break;
                }
            }
        }

        // Reached when the window expires or the sleep is interrupted; both cases are reported as
        // a timeout Error through the callback.
        String err = String.format("Timed out while waiting for VM %s to shutdown.", vmName);
        logger.error(err);
        providerCallback.onFailure(ProviderTaskStatus.Error, new CPException(err));
    }
}

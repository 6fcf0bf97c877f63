package com.solbevo.daas.cloneprep.action;

import com.solbevo.daas.cloneprep.cache.CPVirtualMachine;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.CPVcObjectNotFoundException;
import com.solbevo.daas.cloneprep.common.CPVcSubsystemException;
import com.solbevo.daas.cloneprep.common.CPVcTaskTimedOutException;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.vcsubsystem.IVcConnection;
import com.solbevo.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.solbevo.daas.cloneprep.workflowengine.Task;

import org.apache.commons.lang3.StringUtils;

/**
 * Wait for a clone to become power off, then power off the clone.
 */
public class WaitThenPowerOffCloneAction extends VcAction {

    private static final CPLogger logger = new CPLogger(WaitThenPowerOffCloneAction.class);

    /** Timeout values in minutes. */
     public static final int DEFAULT_WAIT_TIME_IN_MIN = 2;
    /**
     * Extra wait time in minutes to allow for a reboot before the clone powers off.
     */
    public static final int EXTRA_REBOOT_WAIT_TIME_IN_MIN = 5;


    /**
     * vmMoid, vmName, vm and vgpuProfileID are set in execute(), not in a constructor, and the
     * callback reads them, so it can only be used after execute() has started.
     */
    private String vmMoid;
    private String vmName;
    private CPVirtualMachine vm;
    private String vgpuProfileID;
    /**
     * Held in minutes and multiplied by 60 at each use; the default of 2 gives a 120 second wait.
     */
    private int waitTimeoutInMin;
    private boolean isDelete;
    private boolean isFastRefresh;

    /**
     * Execute parameters.
     */
    public static class ExecuteParam implements ActionInParam {
        /** VM moid. */
        private String vmMoId;
        /** VM Name. */
        private String vmName;

        /**
         * Constructor.
         * @param vmMoId interested VM.
         * @param vmName if creating a clone, this is the clone name
         */
        public ExecuteParam(String vmMoId, String vmName) {
            this.vmMoId = vmMoId;
            this.vmName = vmName;
        }

        public String getVmMoId() {
            return vmMoId;
        }

        public String getVmName() {
            return vmName;
        }
    }


    /**
     * Completion callback for WaitThenPowerOffCloneAction
     */
    public class WaitThenPowerOffCloneCallback extends VcCompletionCallback {
        /** Wait time in seconds for the clone to power off after a failed hard power off. */
        long hardPowerOffTimeout = 60;

        /** Flag to indicate hard power off has been issued. */
        boolean doHardPowerOff;

        /** Flag to indicate this callback is processing the result of the hard power off task. */
        boolean processHardPowerOffCb;


        public WaitThenPowerOffCloneCallback(VcAction action) {
            super(action);
        }

        @Override
        public void invoke(VcTaskStatus status, Object result) {
            // One callback serves the whole action and is invoked several times: after the first
            // wait, after the hard power off, and possibly after a second wait. doHardPowerOff and
            // processHardPowerOffCb record which of these stages produced this call.
            try {
                // The clone is powered off: complete the action
                if (status == VcTaskStatus.Success ||
                        vcConnection.isVmPoweredOff(vmMoid)) {
                    logger.info("Clone {} is powered off.", vmMoid);
                    // vGPU slots are committed only when the status is Success; a VM that is found
                    // powered off under any other status completes without a commit.
                    handleVgpuPoweroffCallback(status);
                    super.invoke(status, null);
                    return;
                }

                // The wait for the power off did not succeed
                if (!doHardPowerOff) {
                    // Fall back to hard power off
                    logger.warn("After waiting for {} seconds clone {} is still not powered off. Perform hard power off!",
                                waitTimeoutInMin * 60, vmMoid);
                    // The hard power off reports back to this same callback, so the next invoke
                    // carries the power-off task result.
                    vcConnection.powerOff(vmMoid, vcCallback);
                    doHardPowerOff = true;
                    return;
                }

                // This callback is a result of the hard power off failure. For some
                // faults, wait once more for the clone to reach the powered off state
                // before giving up.
                if (!processHardPowerOffCb && result instanceof CPVcSubsystemException) {
                    // This guard lets the extra wait happen at most once; a second failure falls
                    // through to giving up.
                    processHardPowerOffCb = true;
                    CPVcSubsystemException e = (CPVcSubsystemException)result;
                    // Only these fault kinds get the extra wait; any other fault gives up at once.
                    if (e.isInvalidState() || e.isTaskInProgressFault() || e.isSystemErrorFault() || e.isVmConfigFault() || e.isInvalidArgumentFault()) {
                        // Log as info message, we will wait for the clone to power off
                        logger.info("PowerOff failed for clone {} with error {}: {}. Will wait for clone to power off.",
                                    vmMoid, e.getVcFault().getClass().getName(), e.getMessage());
                        // hardPowerOffTimeout is already in seconds (60), unlike waitTimeoutInMin,
                        // which is in minutes.
                        vcConnection.waitForPowerOff(vmMoid, vcCallback, hardPowerOffTimeout);
                        return;
                    }
                }

                // at this point we give up waiting
                String errStr = "Clone " + vmMoid + " [" + vmName + "] still not in power-off state after " +
                                hardPowerOffTimeout + " seconds. Giving Up.";
                // Only a timeout exception is wrapped with the give-up message; other results are
                // passed on unchanged.
                if (status == VcTaskStatus.TimedOut && result instanceof CPVcTaskTimedOutException) {
                    result = new CPException(errStr, (CPVcTaskTimedOutException)result);
                }
                logger.error(errStr);
                // Always reported as Error, whatever status arrived.
                super.invoke(VcTaskStatus.Error, result);
            }
            catch (Exception e) {
                // In the delete workflow a VM that has disappeared counts as powered off.
                if (e instanceof CPVcObjectNotFoundException && isDelete) {
                    logger.info("Getting ObjectNotFound exception  while powering off clone {} but since this is delete workflow treat it as success.", vmMoid);
                    super.invoke(VcTaskStatus.Success, null);
                }
                else {
                    logger.warn("Exception encountered during callback handling", e);
                    super.invoke(VcTaskStatus.Error, e);
                }
            }
        }

        /*
         * Commits the vGPU slots of a clone that has been powered off.
         */
        private void handleVgpuPoweroffCallback(VcTaskStatus status) {

            // All three conditions must hold: status Success, a non-blank profile and not a fast
            // refresh. vm is only read when they do.
            if (status == VcTaskStatus.Success
                    && StringUtils.isNotBlank(vgpuProfileID) && !isFastRefresh) {
                vcConnection.commitVGpuSlotsForPowerOff(vm.getHost(),vmMoid, vgpuProfileID);
            }
        }
    }


    /**
     * Constructor. Waits {@link #DEFAULT_WAIT_TIME_IN_MIN} minutes before timing out
     * on a clone clone power-off operation.
     * @param parentTask task containing the throttling action.
     * @param vcConnection needed for executing the task.
     * @param rpMoid passed to VcAction
     */
    public WaitThenPowerOffCloneAction(Task parentTask,
                                      IVcConnection vcConnection,
                                      String rpMoid) {
        // Defaults to a 2 minute wait with isDelete false.
        this(parentTask, vcConnection, rpMoid, false, DEFAULT_WAIT_TIME_IN_MIN);
    }

    /**
     * Constructor
     *
     * Waits {@link #DEFAULT_WAIT_TIME_IN_MIN} minutes before timing out
     * on a clone clone power-off operation.
     *
     * @param isDelete If true, an ObjectNotFound error is treated as success.
     */
    public WaitThenPowerOffCloneAction(Task parentTask,
                                       IVcConnection vcConnection,
                                       String rpMoid, boolean isDelete) {
        this(parentTask, vcConnection, rpMoid, isDelete, DEFAULT_WAIT_TIME_IN_MIN);
    }

    /**
     * Constructor
     *
     * @param isDelete If true, an ObjectNotFound error is treated as success.
     * @param waitTimeoutInMin Specify custom maximum wait time for clone to power off.
     */
    public WaitThenPowerOffCloneAction(Task parentTask,
                                       IVcConnection vcConnection,
                                       String rpMoid, boolean isDelete, int waitTimeoutInMin) {
        this(parentTask, vcConnection, rpMoid, isDelete, waitTimeoutInMin, false);
    }

    /**
     * Constructor
     *
     * @param isDelete If true, an ObjectNotFound error is treated as success.
     * @param waitTimeoutInMin Specify custom maximum wait time for clone to power off.
     * @param isFastRefresh If true, vGPU slots are not committed on power off.
     */
    public WaitThenPowerOffCloneAction(Task parentTask,
                                       IVcConnection vcConnection,
                                       String rpMoid, boolean isDelete, int waitTimeoutInMin, boolean isFastRefresh) {
        super(parentTask, vcConnection, rpMoid);
        this.isDelete = isDelete;
        this.waitTimeoutInMin = waitTimeoutInMin;
        this.vcCallback = new WaitThenPowerOffCloneCallback(this);
        // Relative weight of this action; the higher value reflects the long wait.
        this.mSharesNum = 60; //fairly lengthy operation
        this.isFastRefresh = isFastRefresh;

        if (logger.isDebugEnabled()) {
            logger.debug("Creating a new WaitThenPowerOffClone for Task " + parentTask);
        }
    }

    @Override
    public void execute(ActionInParam actionParams) throws  CPException{
        if (logger.isDebugEnabled()) {
            logger.debug("Executing action " + this);
        }

        Assert.notNull(actionParams, "Null input parameter passed.");
        Assert.that(actionParams instanceof ExecuteParam,
                    "ActionInParam is of the wrong type: " + actionParams.getClass().getName());
        ExecuteParam param = (ExecuteParam)actionParams;
        this.vmMoid = param.getVmMoId();
        this.vmName = param.getVmName();
        // vmMoid must be non-null; vmName is only used in messages.
        Assert.notNull(this.vmMoid, "Null vm moid passed.");

        try {
            vm = vcConnection.getVirtualMachineByMoid(vmMoid);
            Assert.notNull(vm,"VM not found: "+ vmMoid);
            vgpuProfileID = vm.getVgpuProfileId();

            // If the clone is not powered off yet, wait for it to reach the powered OFF state
            if (!vcConnection.isVmPoweredOff(vmMoid)) {
                // Minutes are converted to seconds here, so 2 becomes 120. A VM that is already
                // off skips the wait, and the callback is invoked directly with Success.
                vcConnection.waitForPowerOff(vmMoid, vcCallback, waitTimeoutInMin * 60);
            } else {
                // otherwise just complete the action with success
                vcCallback.invoke(VcTaskStatus.Success, null);
            }
        } catch(CPException e) {
            // Only CPException is caught here; other exceptions leave execute() uncaught.
            if (e instanceof CPVcObjectNotFoundException && isDelete) {
                String msg = String.format("Getting ObjectNotFound exception " +
                                "while WaitThenPowerOffCloneAction, for vm: %s [%s] " +
                                "but since this is delete workflow treat it as success.", vmMoid, vmName);
                logger.info(msg);

                // Routed through the callback so that completion follows the same path as a normal
                // power off.
                vcCallback.invoke(VcTaskStatus.Success, null);
            }else{
                logger.error("Hit an error in waiting for clone to shut down", e);
                // Passing Error does not fail the action directly: the callback first checks the
                // power state again and may then issue a hard power off before it reports failure.
                vcCallback.invoke(VcTaskStatus.Error, e);
            }
        }
    }

}

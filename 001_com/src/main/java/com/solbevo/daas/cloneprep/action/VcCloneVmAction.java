/*
 * Starts a full VM clone through IVcConnection.cloneVm and finishes asynchronously through a
 * callback. On success that callback stores the result object as the clone's moid before the base
 * callback sets the result and readies the task. execute only checks its parameters and issues the
 * request; nothing waits here.
 */
package com.solbevo.daas.cloneprep.action;

import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.callbacks.ActionInParam;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.vcsubsystem.IVcConnection;
import com.solbevo.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.solbevo.daas.cloneprep.workflowengine.Task;

/**
 * Makes a full clone of a VM on the vCenter; once it succeeded getCloneMoid names the clone.
 */
public class VcCloneVmAction extends VcAction {
    private static final CPLogger logger = new CPLogger(VcCloneVmAction.class);

    /** Weight of a full copy: the longest step of a clone's provisioning. */
    public static final int SHARES = 100;

    /**
     * Volatile because the vCenter callback writes it and other threads read it; it stays null
     * when the clone fails.
     */
    private volatile String cloneMoid;

    /**
     * Execute parameters.
     */
    public static class ExecuteParam implements ActionInParam {
        private final String sourceVmMoid;
        private final String cloneName;
        private final String cloneUuid;

        public ExecuteParam(String sourceVmMoid, String cloneName, String cloneUuid) {
            this.sourceVmMoid = sourceVmMoid;
            this.cloneName = cloneName;
            this.cloneUuid = cloneUuid;
        }
    }

    public VcCloneVmAction(Task parentTask, IVcConnection vcConnection) {
        super(parentTask, vcConnection, null);
        // Replaces the default share count with the weight of a full copy.
        this.mSharesNum = SHARES;
        this.vcCallback = new VcCompletionCallback(this) {
            @Override
            public void invoke(VcTaskStatus status, Object result) {
                if (status == VcTaskStatus.Success) {
                    // Stored before super.invoke so that anyone woken by notifyTaskReady already
                    // sees the moid.
                    cloneMoid = (String) result;
                    logger.info("Clone {} created", cloneMoid);
                }
                super.invoke(status, result);
            }
        };
    }

    @Override
    public void execute(ActionInParam actionParams) throws CPException {
        Assert.that(actionParams instanceof ExecuteParam, "ActionInParam is of the wrong type: " + actionParams);
        ExecuteParam param = (ExecuteParam) actionParams;
        Assert.notNull(param.sourceVmMoid, "Null source VM moid passed.");
        // Only the source moid is checked; cloneName and cloneUuid are passed on as given, and
        // completion arrives through vcCallback.
        vcConnection.cloneVm(param.sourceVmMoid, param.cloneName, param.cloneUuid, vcCallback);
    }

    /** Moid of the clone made; null until the action succeeded. */
    public String getCloneMoid() {
        return cloneMoid;
    }
}

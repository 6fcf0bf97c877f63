/*
 * Finalizes one clone by taking a base snapshot of its VM: it reads the VM info, shuts the VM
 * down, waits for the shutdown, snapshots it, and powers it back on. Steps pass data through
 * fields. The info step's post-callback fills vmInfo, which the shutdown and snapshot
 * pre-callbacks read when they run. The snapshot post-callback stores snapshotId, which
 * getCloneContext later reports. Both VM specs are built once in the constructor from this clone's
 * own spec, and every action is given index 0.
 */
package com.solbevo.daas.cloneprep.task;

import com.solbevo.daas.cloneprep.action.cpe.CreateSnapshotAction;
import com.solbevo.daas.cloneprep.action.cpe.GetVmInfoAction;
import com.solbevo.daas.cloneprep.action.cpe.PowerOnVmAction;
import com.solbevo.daas.cloneprep.action.cpe.ShutdownVmAction;
import com.solbevo.daas.cloneprep.action.cpe.WaitForShutdownVmAction;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.callbacks.PostActionExecute;
import com.solbevo.daas.cloneprep.common.callbacks.PreActionExecute;
import com.solbevo.daas.cloneprep.common.util.CpeUtil;
import com.solbevo.daas.cloneprep.common.util.Util;
import com.solbevo.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.solbevo.daas.cloneprep.dataobject.TaskStateDo;
import com.solbevo.daas.cloneprep.model.cpe.ClonePowerSpec;
import com.solbevo.daas.cloneprep.model.cpe.VmInfo;
import com.solbevo.daas.cloneprep.model.cpe.VmInfoSpec;
import com.solbevo.daas.cloneprep.providersubsystem.IProviderConnection;
import com.solbevo.daas.cloneprep.request.Request;
import com.solbevo.daas.cloneprep.service.CloneFinalizeSpec;
import com.solbevo.daas.cloneprep.service.CloneProgress;
import com.solbevo.daas.cloneprep.service.SingleCloneFinalizeSpec;
import com.solbevo.daas.cloneprep.workflowengine.Action;
import com.solbevo.daas.cloneprep.workflowengine.ActionLink;
import com.solbevo.daas.cloneprep.workflowengine.LockManager;
import com.solbevo.daas.cloneprep.workflowengine.SingleCloneTask;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FinalizeSingleCloneTask extends SingleCloneTask {
    private static final CPLogger logger = new CPLogger(FinalizeSingleCloneTask.class);

    private final IProviderConnection providerConnection;
    private final CloneFinalizeSpec finalizeSpec;
    private final SingleCloneFinalizeSpec singleCloneFinalizeSpec;
    /**
     * This stays null until the snapshot step's post-callback runs; getCloneContext reports
     * whatever value it holds when called.
     */
    private String snapshotId;

    private VmInfo vmInfo;
    private final VmInfoSpec vmInfoSpec;
    private final ClonePowerSpec clonePowerSpec;

    public FinalizeSingleCloneTask(Request request, IProviderConnection providerConnection,
                                   CloneFinalizeSpec finalizeSpec, SingleCloneFinalizeSpec singleCloneFinalizeSpec)
            throws CPException {
        super(request, singleCloneFinalizeSpec.cloneUUID);

        this.providerConnection = providerConnection;
        this.finalizeSpec = finalizeSpec;
        // This mutates the shared finalizeSpec, and every sibling subtask writes the same value.
        // It must precede the two spec builds below, which read templateSpec.
        this.finalizeSpec.templateSpec.vmContainerName = "PoolVMs";
        this.singleCloneFinalizeSpec = singleCloneFinalizeSpec;
        // Both specs are built from this clone's single spec, not from the batch array, and the
        // actions below all use index 0 with them.
        this.vmInfoSpec = CpeUtil.buildVmInfoSpec(finalizeSpec.templateSpec, finalizeSpec.workloadContainerSpec,
                singleCloneFinalizeSpec);
        this.clonePowerSpec = CpeUtil.buildClonePowerSpec(finalizeSpec.templateSpec, finalizeSpec.workloadContainerSpec,
                singleCloneFinalizeSpec);

        // Actions must exist before setTotalShares below sums their shares.
        addActionLinks(build());

        // The lock is keyed by this clone's UUID and this task class, like the delete task's lock.
        LockManager.InterTaskLock lock = LockManager.createSingleCloneCpeOperationLock(cloneUuid, this.getClass());
        setCpeInterTaskLock(lock);

        TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), (this.getClass().getSimpleName()));
        taskDo.setTotalShares(Util.getTotalShares(getActions()));
        setTaskState(taskDo);
    }

    private ActionLink constructActionLinkToGetVmInfo() {

        GetVmInfoAction getVmInfoAction = new GetVmInfoAction(this, providerConnection, vmInfoSpec, 0);
        // Stores the action's result in vmInfo after it runs, for the shutdown and snapshot
        // pre-callbacks to read.
        PostActionExecute postAction = inheritAction -> vmInfo = getVmInfoAction.getVmInfo();

        return new ActionLink(getVmInfoAction, null, postAction, null);
    }

    private ActionLink constructActionLinkForShutdownVm() {

        // This is evaluated when the shutdown action is about to run, so it sees the vmInfo filled
        // by the first link rather than the null held at build time.
        PreActionExecute preAction = () -> new ShutdownVmAction.ExecuteParam(vmInfo);

        ShutdownVmAction shutdownAction = new ShutdownVmAction(this, providerConnection, clonePowerSpec, 0, true);
        return new ActionLink(shutdownAction, preAction, null, null);
    }

    private ActionLink constructActionLinkForWaitForShutdownVm() {

        WaitForShutdownVmAction waitForShutdownVmAction =
                new WaitForShutdownVmAction(this, providerConnection, vmInfoSpec, 0);

        return new ActionLink(waitForShutdownVmAction, null, null, null);
    }

    private ActionLink constructActionLinkForSnapshotVm() {

        // The snapshot name is a fixed string, so every finalized clone gets a snapshot with the
        // same name.
        CreateSnapshotAction createSnapshotAction =
                new CreateSnapshotAction(this, providerConnection, vmInfoSpec, 0, "Horizon-base-snapshot");
        // This reads vmInfo when the snapshot step executes, after the info step has set it.
        PreActionExecute preAction = () -> new CreateSnapshotAction.ExecuteParam(vmInfo);

        PostActionExecute postActionExecute = new PostActionExecute() {
            @Override
            public void invoke(Action inheritAction) {
                // The snapshot id is read from the effective action resolved against the inherited
                // one, not from createSnapshotAction directly; the cast throws ClassCastException
                // if a different action type comes back.
                CreateSnapshotAction effectiveAction = (CreateSnapshotAction) createSnapshotAction.getEffectiveAction(inheritAction);
                FinalizeSingleCloneTask.this.snapshotId = effectiveAction.getResultSnapshotId();
            }
        };

        return new ActionLink(createSnapshotAction, preAction, postActionExecute, null);
    }

    private ActionLink constructActionLinkForPowerOnVm() {

        // Powering on comes last, after the snapshot has been taken of the stopped VM.
        PowerOnVmAction powerOnVmAction = new PowerOnVmAction(this, providerConnection, clonePowerSpec, 0, false);

        return new ActionLink(powerOnVmAction, null, null, null);
    }

    public List<ActionLink> build() throws CPException {
        List<ActionLink> actionLinks = new ArrayList<>();
        actionLinks.add(constructActionLinkToGetVmInfo());

        /* The vm has to be powered off before the snapshot is taken, so the order is
         * shutdown -> wait for shutdown -> snapshot -> power on
         */

        actionLinks.add(constructActionLinkForShutdownVm());
        actionLinks.add(constructActionLinkForWaitForShutdownVm());
        actionLinks.add(constructActionLinkForSnapshotVm());

        actionLinks.add(constructActionLinkForPowerOnVm());
        return actionLinks;
    }

    /**
     * Wraps snapshotId in a finalize context; if the snapshot step has not completed, the reported
     * id is null.
     */
    @Override
    public CloneProgress.CloneContext getCloneContext() {
        CloneProgress.CloneContext cloneContext = new CloneProgress.CloneContext();
        CloneProgress.CloneContext.FinalizeCloneContext finalizeCloneContext = new CloneProgress.CloneContext.FinalizeCloneContext();
        finalizeCloneContext.snapshotId = snapshotId;
        cloneContext.finalizeCloneCxt = finalizeCloneContext;
        return cloneContext;
    }
}

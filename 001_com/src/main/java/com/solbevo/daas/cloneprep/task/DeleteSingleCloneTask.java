/*
 * Deletes one clone VM from a batch described by a CloneDeleteSpec by building, at construction
 * time, an ordered list of action links that the workflow engine runs later. The first link reads
 * the VM's info and stores it in the vmInfo field through a post-execute callback. The shutdown
 * link's pre-execute callback reads that field, so the info step must run before it. Snapshot
 * removal and AD account removal are added only when the provider capabilities or the spec ask for
 * them. The constructor also sets a per-clone lock and records the summed action shares in a fresh
 * task state.
 */
package com.solbevo.daas.cloneprep.task;

import com.solbevo.daas.cloneprep.action.RemoveFromAdDomainAction;
import com.solbevo.daas.cloneprep.action.cpe.DeleteAllSnapshotsAction;
import com.solbevo.daas.cloneprep.action.cpe.DeleteVmAction;
import com.solbevo.daas.cloneprep.action.cpe.GetVmInfoAction;
import com.solbevo.daas.cloneprep.action.cpe.ShutdownVmAction;
import com.solbevo.daas.cloneprep.action.cpe.WaitThenPowerOffVmAction;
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
import com.solbevo.daas.cloneprep.providersubsystem.IProviderCapabilities;
import com.solbevo.daas.cloneprep.providersubsystem.IProviderConnection;
import com.solbevo.daas.cloneprep.request.Request;
import com.solbevo.daas.cloneprep.service.CloneDeleteSpec;
import com.solbevo.daas.cloneprep.workflowengine.ActionLink;
import com.solbevo.daas.cloneprep.workflowengine.LockManager;
import com.solbevo.daas.cloneprep.workflowengine.SingleCloneTask;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DeleteSingleCloneTask extends SingleCloneTask {
    private static final CPLogger logger = new CPLogger(DeleteSingleCloneTask.class);

    private final IProviderConnection providerConnection;
    private final IProviderCapabilities capabilities;
    /**
     * This is the shared batch spec, and cloneIndex picks this task's entry in its
     * singleCloneSpecs array.
     */
    final CloneDeleteSpec deleteSpec;
    final int cloneIndex;

    /* Task level states */
    private VmInfo vmInfo;

    public DeleteSingleCloneTask(Request request, IProviderConnection providerConnection, int cloneIndex,
                                 CloneDeleteSpec deleteSpec)
            throws CPException {
        // The clone UUID comes from the indexed entry, so an index outside singleCloneSpecs throws
        // ArrayIndexOutOfBoundsException here, before any field is set.
        super(request, deleteSpec.singleCloneSpecs[cloneIndex].cloneUUID);
        this.providerConnection = providerConnection;
        this.cloneIndex = cloneIndex;
        this.deleteSpec = deleteSpec;
        // Every link's spec build reads the shared templateSpec, so this write must come before
        // build(), and any other holder of the same deleteSpec sees the change.
        this.deleteSpec.templateSpec.vmContainerName = "PoolVMs";
        // This is read before build(), whose snapshot-deletion step depends on these capabilities.
        this.capabilities = providerConnection.getHypervisorCapabilities();

        // Actions must be added first, because the total shares are summed from getActions()
        // below.
        addActionLinks(build());

        // The lock is keyed by this clone's UUID and this task class, and it is handed to the base
        // task.
        LockManager.InterTaskLock lock = LockManager.createSingleCloneCpeOperationLock(cloneUuid, this.getClass());
        setCpeInterTaskLock(lock);

        // Each task state gets a random UUID as its id and the class's simple name, for example
        // DeleteSingleCloneTask.
        TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), (this.getClass().getSimpleName()));
        taskDo.setTotalShares(Util.getTotalShares(getActions()));
        setTaskState(taskDo);
    }

    private ActionLink constructActionLinkToGetVmInfo() {
        VmInfoSpec vmInfoSpec = CpeUtil.buildVmInfoSpec(deleteSpec.templateSpec, deleteSpec.workloadContainerSpec,
                deleteSpec.singleCloneSpecs);
        // The action receives the whole singleCloneSpecs array through the spec, with cloneIndex
        // selecting this clone.
        GetVmInfoAction getVmInfoAction = new GetVmInfoAction(this, providerConnection, vmInfoSpec, cloneIndex);

        // Copies the action's result into vmInfo after it runs; the shutdown link's pre-callback
        // reads this field later.
        PostActionExecute postAction = inheritAction -> vmInfo = getVmInfoAction.getVmInfo();

        return new ActionLink(getVmInfoAction, null, postAction, null);
    }

    private ActionLink constructActionLinkToDeleteAllSnapshotsOfVm() {

        VmInfoSpec vmInfoSpec = CpeUtil.buildVmInfoSpec(deleteSpec.templateSpec, deleteSpec.workloadContainerSpec,
                deleteSpec.singleCloneSpecs);
        DeleteAllSnapshotsAction deleteAllSnapshotsAction = new DeleteAllSnapshotsAction(
                this, providerConnection, vmInfoSpec, cloneIndex);

        return new ActionLink(deleteAllSnapshotsAction, null, null, null);
    }

    private ActionLink constructActionLinkForDeleteVm() {
        DeleteVmAction deleteAction = new DeleteVmAction(this, providerConnection, deleteSpec, cloneIndex);

        return new ActionLink(deleteAction, null, null, null);
    }

    private ActionLink constructActionLinkForShutdownVm() {
        ClonePowerSpec clonePowerSpec = CpeUtil.buildClonePowerSpec(deleteSpec.templateSpec, deleteSpec.workloadContainerSpec,
                deleteSpec.singleCloneSpecs);

        // The lambda runs only when the shutdown action is about to execute, not at build time, so
        // it passes the vmInfo that the first link stored.
        PreActionExecute preAction = () -> new ShutdownVmAction.ExecuteParam(vmInfo);

        ShutdownVmAction shutdownAction = new ShutdownVmAction(this, providerConnection, clonePowerSpec, cloneIndex, true);
        return new ActionLink(shutdownAction, preAction, null, null);
    }

    private ActionLink constructActionLinkForWaitThenPowerOffVm() {
        ClonePowerSpec clonePowerSpec = CpeUtil.buildClonePowerSpec(deleteSpec.templateSpec, deleteSpec.workloadContainerSpec,
                deleteSpec.singleCloneSpecs);

        WaitThenPowerOffVmAction waitThenPowerOffVmAction =
                new WaitThenPowerOffVmAction(this, providerConnection, clonePowerSpec, cloneIndex);

        return new ActionLink(waitThenPowerOffVmAction, null, null, null);
    }

    private ActionLink constructActionLinkForRemoveAdAccount() {
        RemoveFromAdDomainAction removeAdAcctAction = new RemoveFromAdDomainAction(this, this.deleteSpec.adConnSpec,
                deleteSpec.singleCloneSpecs[cloneIndex].guestComputerName,
                false);
        return new ActionLink(removeAdAcctAction, null, null, null);
    }

    public List<ActionLink> build() throws CPException {

        /* Get Vm info of the clone */
        List<ActionLink> actionLinks = new ArrayList<>();

        actionLinks.add(constructActionLinkToGetVmInfo());

        /* The vm has to be powered off before it is deleted, so the order is
         * shutdown -> wait for finish -> poweroff -> delete
         */

        actionLinks.add(constructActionLinkForShutdownVm());
        actionLinks.add(constructActionLinkForWaitThenPowerOffVm());

        // Only providers that report explicit snapshot deletion get this step, placed after
        // power-off and before the VM is deleted.
        if (capabilities.isExplicitSnapshotDeletionRequired()) {
            actionLinks.add(constructActionLinkToDeleteAllSnapshotsOfVm());
        }

        actionLinks.add(constructActionLinkForDeleteVm());

        // The list holds four links at minimum and six when both optional steps apply; when
        // preserveAdAccount is true the AD computer account is left in place and the delete step
        // is last.
        if (!deleteSpec.preserveAdAccount) {
            actionLinks.add(constructActionLinkForRemoveAdAccount());
        }

        return actionLinks;
    }

}

/*
 * Plans the teardown of one resync clone as an ordered list of action links: shut it down, wait
 * and power it off, delete its snapshots when the provider needs that done explicitly, then delete
 * the VM. The constructor must store the provider capabilities and the caller's vmInfo before it
 * calls build(), because build() reads the capabilities and the shutdown pre-action reads vmInfo.
 * Each builder derives its own spec from the resync template spec, retargeted to containerName.
 * The task state is created last so that its share total covers every planned action.
 */
package com.solbevo.daas.cloneprep.task;

import com.solbevo.daas.cloneprep.action.cpe.DeleteAllSnapshotsAction;
import com.solbevo.daas.cloneprep.action.cpe.DeleteVmAction;
import com.solbevo.daas.cloneprep.action.cpe.ShutdownVmAction;
import com.solbevo.daas.cloneprep.action.cpe.WaitThenPowerOffVmAction;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.callbacks.PreActionExecute;
import com.solbevo.daas.cloneprep.common.util.Assert;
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
import com.solbevo.daas.cloneprep.service.CloneResyncSpec;
import com.solbevo.daas.cloneprep.service.SingleCloneResyncSpec;
import com.solbevo.daas.cloneprep.workflowengine.ActionLink;
import com.solbevo.daas.cloneprep.workflowengine.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * This class contains the workflow state-machine for deleting a resync-vm.
 *
 * Actions, in order:
 *   Shutdown VM -> Wait Then Power Off VM -> Delete All Snapshots (only if the provider
 *   requires explicit snapshot deletion) -> Delete VM
 */
public class ResyncCloneDeleteTask extends Task {

    private final IProviderConnection providerConnection;
    /**
     * Read once from the provider connection; build() uses it to decide whether the
     * snapshot-deletion step is planned.
     */
    private final IProviderCapabilities capabilities;
    private final CloneResyncSpec resyncSpec;
    private final SingleCloneResyncSpec singleCloneResyncSpec;
    private final String containerName;
    /**
     * Caller-supplied VM details, passed as-is to the shutdown action; this task never looks them
     * up itself.
     */
    private final VmInfo vmInfo;

    public ResyncCloneDeleteTask(Request request, IProviderConnection providerConnection,
                                 CloneResyncSpec resyncSpec, SingleCloneResyncSpec singleCloneResyncSpec,
                                 boolean isSurrogate, VmInfo vmInfo)
            throws CPException {
        super(request);

        this.providerConnection = providerConnection;
        this.resyncSpec = resyncSpec;
        this.singleCloneResyncSpec = singleCloneResyncSpec;
        // Has to be set before build() runs at the end of the constructor, or the capability check
        // there would see null.
        this.capabilities = providerConnection.getHypervisorCapabilities();

        // Rejects a missing vmInfo at construction time, before any action link is built.
        Assert.notNull(vmInfo, "vmInfo is null");
        this.vmInfo = vmInfo;

        // Surrogate and regular clones are both looked up in the pool VM container
        if (isSurrogate) {
            this.containerName =  "PoolVMs";
        } else {
            this.containerName =  "PoolVMs";
        }

        // Every field the builders read is already set at this point, so the link list can be
        // built now.
        addActionLinks(build());

        // create the task state dataobject
        TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
        // Counts shares over the actions just added, so it has to follow addActionLinks.
        taskDo.setTotalShares(Util.getTotalShares(getActions()));
        setTaskState(taskDo);
    }

    private ActionLink constructActionLinkForShutdownVm() {
        // Index 0 is used for every action in this task, because each spec is built from the
        // single clone's resync spec.
        ClonePowerSpec powerSpec =
                CpeUtil.buildClonePowerSpec(CpeUtil.getTemplateSpecForVmContainer(resyncSpec.templateSpec, containerName),
                                      resyncSpec.workloadContainerSpec, singleCloneResyncSpec);

        // Pass the caller-provided vmInfo to Shutdown action
        PreActionExecute preAction =
                () -> new ShutdownVmAction.ExecuteParam(vmInfo);

        // The true flag plans the shutdown as a child action during action planning.
        ShutdownVmAction shutdownAction =
                new ShutdownVmAction(this, providerConnection, powerSpec, 0, true /*isPlanDuringActionPlan */);

        return new ActionLink(shutdownAction, preAction /* preActionExec */, null /* postActionExec */, null /* failureEvtHandler */);
    }

    private ActionLink constructActionLinkForWaitThenPowerOffVm() {
        ClonePowerSpec powerSpec =
                CpeUtil.buildClonePowerSpec(CpeUtil.getTemplateSpecForVmContainer(resyncSpec.templateSpec, containerName),
                                            resyncSpec.workloadContainerSpec, singleCloneResyncSpec);

        // Starts only after the shutdown link, so it handles a VM that has not yet reached
        // powered-off.
        WaitThenPowerOffVmAction waitThenPowerOffVmAction =
                new WaitThenPowerOffVmAction(this, providerConnection, powerSpec, 0);

        return new ActionLink(waitThenPowerOffVmAction, null /* preActionExec */, null /* postActionExec */, null /* failureEvtHandler */);
    }

    private ActionLink constructActionLinkToDeleteSnapshotsOfVm() {
        // Snapshot deletion needs a VM lookup spec rather than a power spec, so it is built from
        // the same template spec, workload container and clone spec.
        VmInfoSpec vmInfoSpec =
                CpeUtil.buildVmInfoSpec(CpeUtil.getTemplateSpecForVmContainer(resyncSpec.templateSpec, containerName),
                                        resyncSpec.workloadContainerSpec, singleCloneResyncSpec);

        DeleteAllSnapshotsAction deleteAllSnapshotsAction = new DeleteAllSnapshotsAction(this, providerConnection, vmInfoSpec, 0);

        return new ActionLink(deleteAllSnapshotsAction, null /* preActionExec */, null /* postActionExec */, null /* failureEvtHandler */);
    }

    private ActionLink constructActionLinkToDeleteVm() {
        // The delete spec targets the same container as the earlier steps, so the VM that was shut
        // down is the one removed.
        CloneDeleteSpec deleteSpec = CpeUtil.buildCloneDeleteSpec(CpeUtil.getTemplateSpecForVmContainer(resyncSpec.templateSpec, containerName),
                                                                  resyncSpec.workloadContainerSpec, singleCloneResyncSpec);
        DeleteVmAction deleteVmAction =
                new DeleteVmAction(this, providerConnection, deleteSpec, 0);

        return new ActionLink(deleteVmAction, null /* preActionExec */, null /* postActionExec */, null /* failureEvtHandler */);
    }

    /**
     * Returns three links when the provider does not require explicit snapshot deletion, with
     * power-off followed directly by VM deletion. Otherwise it returns four links, with snapshot
     * deletion placed before the VM deletion.
     */
    public List<ActionLink> build() throws CPException {
        List<ActionLink> actionLinks = new ArrayList<>();
        // Step 1 - shutdown vm
        actionLinks.add(constructActionLinkForShutdownVm());
        // Step 2 - wait for its poweroff to finish
        actionLinks.add(constructActionLinkForWaitThenPowerOffVm());
        // Step 3 (overloaded) - Delete old-clone
        if (this.capabilities.isExplicitSnapshotDeletionRequired()) {
            // Step 3.1 -  Delete its snapshot
            actionLinks.add(constructActionLinkToDeleteSnapshotsOfVm());
        }
        // Step 3.2 - Delete old clone-vm
        actionLinks.add(constructActionLinkToDeleteVm());

        return actionLinks;
    }
}

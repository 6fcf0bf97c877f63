/*
 * Turns a CloneProvisioningSpec into one ExecuteMultipleTasksAction whose sub-tasks each run a
 * clone step and, optionally, a power-on step. The constructor opens the vCenter connection and
 * builds the links, then replaces the task state with one whose total shares sum the built
 * actions. Within a sub-task the clone link's post-callback stores the new clone's moid, and the
 * later power-on link reads it through resolveCloneMoid, so the two links must stay in that order.
 * The master moid is resolved lazily and shared by all sub-tasks through a volatile field.
 */
package com.solbevo.daas.cloneprep.workflowengine;

import com.solbevo.daas.cloneprep.action.ExecuteMultipleTasksAction;
import com.solbevo.daas.cloneprep.action.VcCloneVmAction;
import com.solbevo.daas.cloneprep.action.VcVmOperationAction;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.util.Util;
import com.solbevo.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.solbevo.daas.cloneprep.dataobject.TaskStateDo;
import com.solbevo.daas.cloneprep.request.Request;
import com.solbevo.daas.cloneprep.service.CloneProgress;
import com.solbevo.daas.cloneprep.service.CloneProvisioningSpec;
import com.solbevo.daas.cloneprep.service.SingleCloneCreationSpec;
import com.solbevo.daas.cloneprep.vcsubsystem.IVcConnection;
import com.solbevo.daas.cloneprep.vcsubsystem.VcConnection;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Provisions full clones on a vCenter: each clone is a full copy of the master VM, made in the
 * master's folder and resource pool, and powered on when the spec asks to activate the clones.
 * One FullCloneTask per clone runs under a single ExecuteMultipleTasksAction; each reports the
 * moid of its clone in its progress.
 */
public class ProvisionFullClonesTask extends ProgressRegisterableTask {

    private final IVcConnection vcConnection;
    private final CloneProvisioningSpec provSpec;
    /**
     * Filled lazily by resolveMasterVmMoid; volatile so sub-tasks processed on different worker
     * threads see a moid that was already looked up and reuse it.
     */
    private volatile String masterVmMoid;

    /**
     * One clone to make.
     */
    private static final class FullCloneTask extends VcSingleCloneTask {

        FullCloneTask(Request request, IVcConnection vcConnection, SingleCloneCreationSpec cloneSpec) {
            // The moid is passed as null because it is unknown until the clone exists; the clone
            // link's post-callback sets it.
            super(request, vcConnection, cloneSpec.cloneUUID, null, cloneSpec.cloneName);
        }

        @Override
        public CloneProgress.CloneContext getCloneContext() {
            // Null until the clone action has succeeded, so the progress entry of a clone not yet
            // made carries no context.
            if (getCloneMoid() == null) {
                return null;
            }
            CloneProgress.CloneContext context = new CloneProgress.CloneContext();
            context.provisionCloneCxt = new CloneProgress.CloneContext.ProvisionCloneContext();
            context.provisionCloneCxt.moid = getCloneMoid();
            return context;
        }
    }

    public ProvisionFullClonesTask(Request request, CloneProvisioningSpec provSpec) throws CPException {
        super(request);
        this.provSpec = provSpec;
        this.vcConnection = VcConnection.get(provSpec.vcConnSpec);
        this.masterVmMoid = provSpec.masterVmSpec.vmMoId;
        // build runs before the task state is replaced so that getActions already returns the
        // action whose shares are counted.
        addActionLinks(build());
        TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
        taskDo.setTotalShares(Util.getTotalShares(getActions()));
        setTaskState(taskDo);
    }

    /** Moid of the master VM; looked up by its instance UUID when the spec gave no moid. */
    private String resolveMasterVmMoid() throws CPException {
        // A blank moid counts as missing, the same as null.
        if (masterVmMoid == null || masterVmMoid.isBlank()) {
            masterVmMoid = vcConnection.findVmByInstanceUuid(provSpec.masterVmSpec.vmInstanceUuid);
        }
        return masterVmMoid;
    }

    public List<ActionLink> build() throws CPException {
        List<FullCloneTask> subTasks = new ArrayList<>();
        for (SingleCloneCreationSpec cloneSpec : provSpec.singleCloneSpecs) {
            FullCloneTask subTask = new FullCloneTask(getRequest(), vcConnection, cloneSpec);
            VcCloneVmAction clone = new VcCloneVmAction(subTask, vcConnection);
            // The pre-callback runs when the link starts, not here, so the master lookup waits
            // until the first clone begins; the post-callback runs only after the clone action
            // succeeded.
            subTask.addActionLinks(List.of(new ActionLink(clone,
                    () -> new VcCloneVmAction.ExecuteParam(resolveMasterVmMoid(), cloneSpec.cloneName,
                            cloneSpec.cloneUUID),
                    inherit -> subTask.setCloneMoid(clone.getCloneMoid()), null)));
            if (provSpec.activate) {
                // Added after the clone link so the power-on finds the moid the clone link
                // recorded; with isDelete false, a VM that cannot be found fails the sub-task.
                subTask.addVmOperation(VcVmOperationAction.Operation.POWER_ON, false);
            }
            subTasks.add(subTask);
        }
        ExecuteMultipleTasksAction action = new ExecuteMultipleTasksAction(this,
                subTasks.toArray(new FullCloneTask[0]),
                new ServiceEndPoint(vcConnection.getServiceUrl(), vcConnection.getServiceUrl()));
        List<ActionLink> actionLinks = new ArrayList<>();
        actionLinks.add(new ActionLink(action, null, null, null));
        return actionLinks;
    }
}

/*
 * Builds one task, in its constructor, that applies a power operation to several clones of one
 * vCenter. Each clone gets its own VcSingleCloneTask, and all of them run under a single
 * ExecuteMultipleTasksAction. The task state's total shares are summed from that action once it
 * has been added. A shutdown adds a second step after the guest request.
 */
package com.solbevo.daas.cloneprep.workflowengine;

import com.solbevo.daas.cloneprep.action.ExecuteMultipleTasksAction;
import com.solbevo.daas.cloneprep.action.VcVmOperationAction;
import com.solbevo.daas.cloneprep.action.WaitThenPowerOffCloneAction;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.util.Util;
import com.solbevo.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.solbevo.daas.cloneprep.dataobject.TaskStateDo;
import com.solbevo.daas.cloneprep.request.Request;
import com.solbevo.daas.cloneprep.service.CloneActivationSpec;
import com.solbevo.daas.cloneprep.vcsubsystem.IVcConnection;
import com.solbevo.daas.cloneprep.vcsubsystem.VcConnection;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Applies one power operation to the full clones of a vCenter, one VcSingleCloneTask per clone, all
 * under one ExecuteMultipleTasksAction. A shutdown asks the guest and then waits for the power
 * off, powering the clone off hard when the guest does not (WaitThenPowerOffCloneAction).
 */
public class ClonesPowerOperationTask extends ProgressRegisterableTask {

    /**
     * Obtained through VcConnection.get in the constructor, so a failed login makes construction
     * fail.
     */
    private final IVcConnection vcConnection;
    private final CloneActivationSpec activationSpec;
    private final ClonePowerOperationType powerOpType;

    public ClonesPowerOperationTask(Request request, CloneActivationSpec activationSpec,
            ClonePowerOperationType powerOpType) throws CPException {
        super(request);
        this.activationSpec = activationSpec;
        this.powerOpType = powerOpType;
        this.vcConnection = VcConnection.get(activationSpec.vcConnSpec);
        // The actions must exist before the total shares are computed below.
        addActionLinks(build());
        TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
        taskDo.setTotalShares(Util.getTotalShares(getActions()));
        setTaskState(taskDo);
    }

    /**
     * cloneUUIDs[i] and cloneMoIds[i] name the same clone; either array may be missing.
     */
    public List<ActionLink> build() throws CPException {
        String[] uuids = activationSpec.cloneUUIDs;
        String[] moids = activationSpec.cloneMoIds;
        // The count comes from cloneUUIDs when that array is non-empty, else from cloneMoIds,
        // which must then be present. For example, 3 UUIDs and 2 moids give 3 sub-tasks, and the
        // third gets a null moid.
        int count = uuids != null && uuids.length > 0 ? uuids.length : moids.length;
        List<VcSingleCloneTask> subTasks = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            String uuid = uuids != null && i < uuids.length ? uuids[i] : null;
            String moid = moids != null && i < moids.length ? moids[i] : null;
            // The last argument is the clone name, which a power operation does not supply.
            VcSingleCloneTask subTask = new VcSingleCloneTask(getRequest(), vcConnection, uuid, moid, null);
            addPowerOperation(subTask);
            subTasks.add(subTask);
        }
        ExecuteMultipleTasksAction action = new ExecuteMultipleTasksAction(this,
                subTasks.toArray(new VcSingleCloneTask[0]),
                new ServiceEndPoint(vcConnection.getServiceUrl(), vcConnection.getServiceUrl()));
        List<ActionLink> actionLinks = new ArrayList<>();
        // No pre, post or failure callbacks; the outer task only runs the combined action.
        actionLinks.add(new ActionLink(action, null, null, null));
        return actionLinks;
    }

    private void addPowerOperation(VcSingleCloneTask subTask) throws CPException {
        switch (powerOpType) {
            case POWERON:
                subTask.addVmOperation(VcVmOperationAction.Operation.POWER_ON, false);
                break;
            case POWEROFF:
                subTask.addVmOperation(VcVmOperationAction.Operation.POWER_OFF, false);
                break;
            case SHUTDOWN:
                subTask.addVmOperation(VcVmOperationAction.Operation.SHUTDOWN_GUEST, false);
                // Runs after the guest shutdown request. Its parameter comes from a pre-callback,
                // so the clone's moid is resolved when the link is about to run, not while the
                // task is built.
                WaitThenPowerOffCloneAction wait = new WaitThenPowerOffCloneAction(subTask, vcConnection, null);
                subTask.addActionLinks(List.of(new ActionLink(wait,
                        () -> new WaitThenPowerOffCloneAction.ExecuteParam(subTask.resolveCloneMoid(), null),
                        null, null)));
                break;
            case REBOOT:
                subTask.addVmOperation(VcVmOperationAction.Operation.REBOOT_GUEST, false);
                break;
            case RESET:
                subTask.addVmOperation(VcVmOperationAction.Operation.RESET, false);
                break;
            // Reached only by a constant added to ClonePowerOperationType without a case here.
            default:
                throw new CPException("Unknown power operation " + powerOpType);
        }
    }
}

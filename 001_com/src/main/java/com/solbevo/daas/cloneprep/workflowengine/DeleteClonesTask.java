package com.solbevo.daas.cloneprep.workflowengine;

import com.solbevo.daas.cloneprep.action.ExecuteMultipleTasksAction;
import com.solbevo.daas.cloneprep.action.VcVmOperationAction;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.util.Util;
import com.solbevo.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.solbevo.daas.cloneprep.dataobject.TaskStateDo;
import com.solbevo.daas.cloneprep.request.Request;
import com.solbevo.daas.cloneprep.service.CloneDeleteSpec;
import com.solbevo.daas.cloneprep.service.SingleCloneSpec;
import com.solbevo.daas.cloneprep.vcsubsystem.IVcConnection;
import com.solbevo.daas.cloneprep.vcsubsystem.VcConnection;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Deletes full clones of a vCenter: each clone is powered off and then deleted, one
 * VcSingleCloneTask per clone under a single ExecuteMultipleTasksAction. A clone that is already
 * gone counts as deleted.
 */
public class DeleteClonesTask extends ProgressRegisterableTask {

    private final IVcConnection vcConnection;
    private final CloneDeleteSpec deleteSpec;

    public DeleteClonesTask(Request request, CloneDeleteSpec deleteSpec) throws CPException {
        super(request);
        this.deleteSpec = deleteSpec;
        this.vcConnection = VcConnection.get(deleteSpec.vcConnSpec);
        // The actions must be added before the share total is computed from getActions().
        addActionLinks(build());
        TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
        taskDo.setTotalShares(Util.getTotalShares(getActions()));
        setTaskState(taskDo);
    }

    /**
     * singleCloneSpecs wins when given; otherwise cloneUUIDs[i] is paired with cloneNames[i] when
     * there are names.
     */
    public List<ActionLink> build() throws CPException {
        List<VcSingleCloneTask> subTasks = new ArrayList<>();
        if (deleteSpec.singleCloneSpecs != null) {
            for (SingleCloneSpec clone : deleteSpec.singleCloneSpecs) {
                subTasks.add(new VcSingleCloneTask(getRequest(), vcConnection, clone.cloneUUID, clone.cloneMOID,
                        clone.cloneName));
            }
        } else {
            for (int i = 0; i < deleteSpec.cloneUUIDs.length; i++) {
                String name = deleteSpec.cloneNames != null ? deleteSpec.cloneNames[i] : null;
                subTasks.add(new VcSingleCloneTask(getRequest(), vcConnection, deleteSpec.cloneUUIDs[i], null, name));
            }
        }
        for (VcSingleCloneTask subTask : subTasks) {
            subTask.addVmOperation(VcVmOperationAction.Operation.POWER_OFF, true);
            subTask.addVmOperation(VcVmOperationAction.Operation.DESTROY, true);
        }
        ExecuteMultipleTasksAction action = new ExecuteMultipleTasksAction(this,
                subTasks.toArray(new VcSingleCloneTask[0]),
                new ServiceEndPoint(vcConnection.getServiceUrl(), vcConnection.getServiceUrl()));
        List<ActionLink> actionLinks = new ArrayList<>();
        actionLinks.add(new ActionLink(action, null, null, null));
        return actionLinks;
    }
}

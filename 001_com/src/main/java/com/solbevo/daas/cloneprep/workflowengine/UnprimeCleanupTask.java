/*
 * Builds one ExecuteMultipleTasksAction holding at most one sub-task, for the internal template
 * VM. That sub-task powers the VM off, then destroys it; both steps are added with isDelete true,
 * so when the moid lookup reports the VM missing they run with a null moid instead of failing. The
 * constructor builds the link first, then replaces the task state with one whose total shares sum
 * the built actions.
 */
package com.solbevo.daas.cloneprep.workflowengine;

import com.solbevo.daas.cloneprep.action.ExecuteMultipleTasksAction;
import com.solbevo.daas.cloneprep.action.VcVmOperationAction;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.util.Util;
import com.solbevo.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.solbevo.daas.cloneprep.dataobject.TaskStateDo;
import com.solbevo.daas.cloneprep.request.Request;
import com.solbevo.daas.cloneprep.service.ResourcePrimingSpec;
import com.solbevo.daas.cloneprep.vcsubsystem.IVcConnection;
import com.solbevo.daas.cloneprep.vcsubsystem.VcConnection;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Deletes what an unprime of a full clone pool leaves on the vCenter: the internal template VM
 * named by itMachineMOID or itMachineUUID, powered off first. A VM that is gone counts as
 * deleted; a spec naming none leaves nothing to do.
 */
public class UnprimeCleanupTask extends ProgressRegisterableTask {
    private static final CPLogger logger = new CPLogger(UnprimeCleanupTask.class);

    private final IVcConnection vcConnection;
    private final ResourcePrimingSpec unprimeSpec;

    public UnprimeCleanupTask(Request request, ResourcePrimingSpec unprimeSpec) throws CPException {
        super(request);
        this.unprimeSpec = unprimeSpec;
        this.vcConnection = VcConnection.get(unprimeSpec.vcConnSpec);
        addActionLinks(build());
        TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
        taskDo.setTotalShares(Util.getTotalShares(getActions()));
        setTaskState(taskDo);
    }

    public List<ActionLink> build() throws CPException {
        List<VcSingleCloneTask> subTasks = new ArrayList<>();
        // Either identifier is enough: with only the UUID, the sub-task looks the moid up when its
        // first step starts.
        if (unprimeSpec.itMachineMOID != null || unprimeSpec.itMachineUUID != null) {
            VcSingleCloneTask subTask = new VcSingleCloneTask(getRequest(), vcConnection, unprimeSpec.itMachineUUID,
                    unprimeSpec.itMachineMOID, unprimeSpec.itMachineName);
            // Power-off comes before destroy because the order of links in the sub-task is the
            // order they run in.
            subTask.addVmOperation(VcVmOperationAction.Operation.POWER_OFF, true);
            subTask.addVmOperation(VcVmOperationAction.Operation.DESTROY, true);
            subTasks.add(subTask);
        } else {
            // With no identifier the multi-task action is still built, holding an empty sub-task
            // array.
            logger.info("No internal template named for {}; nothing to clean up", unprimeSpec.templateSpec);
        }
        ExecuteMultipleTasksAction action = new ExecuteMultipleTasksAction(this,
                subTasks.toArray(new VcSingleCloneTask[0]),
                new ServiceEndPoint(vcConnection.getServiceUrl(), vcConnection.getServiceUrl()));
        List<ActionLink> actionLinks = new ArrayList<>();
        actionLinks.add(new ActionLink(action, null, null, null));
        return actionLinks;
    }
}

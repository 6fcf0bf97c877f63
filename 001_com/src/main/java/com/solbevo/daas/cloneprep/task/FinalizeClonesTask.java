/*
 * Finalizes a whole batch of clones by creating one FinalizeSingleCloneTask per entry in the spec
 * and running them all through a single ExecuteMultipleTasksAction. The constructor gets the
 * provider connection from the factory. It writes the provider's supported container type into the
 * shared template spec before any subtask is built. It then records the summed shares of its one
 * action in a new task state. Every subtask receives the same connection and the same spec object.
 */
package com.solbevo.daas.cloneprep.task;

import com.solbevo.daas.cloneprep.action.ExecuteMultipleTasksAction;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.common.util.Util;
import com.solbevo.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.solbevo.daas.cloneprep.dataobject.TaskStateDo;
import com.solbevo.daas.cloneprep.providersubsystem.IProviderConnection;
import com.solbevo.daas.cloneprep.providersubsystem.ProviderConnectionFactory;
import com.solbevo.daas.cloneprep.request.Request;
import com.solbevo.daas.cloneprep.service.CloneFinalizeSpec;
import com.solbevo.daas.cloneprep.workflowengine.ActionLink;
import com.solbevo.daas.cloneprep.workflowengine.ProgressRegisterableTask;
import com.solbevo.daas.cloneprep.workflowengine.ServiceEndPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FinalizeClonesTask extends ProgressRegisterableTask {
    private static final CPLogger logger = new CPLogger(FinalizeClonesTask.class);

    private final IProviderConnection providerConnection;
    private final CloneFinalizeSpec finalizeSpec;

    public FinalizeClonesTask(Request request, CloneFinalizeSpec finalizeSpec) throws CPException {
        super(request);
        this.finalizeSpec = finalizeSpec;
        this.providerConnection = ProviderConnectionFactory.getInstance()
                .getProviderConnection(finalizeSpec.providerConnSpec);
        // Construction stops here if the factory returns no connection, because the container-type
        // lookup and every subtask depend on it.
        Assert.notNull(providerConnection, "providerConnection is null");
        // This must precede build(), because each subtask constructor builds its VM specs from
        // templateSpec.
        this.finalizeSpec.templateSpec.vmContainerType = providerConnection.getHypervisorCapabilities()
                .getSupportedVmContainerType();
        addActionLinks(this.build());

        TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), (this.getClass().getSimpleName()));
        taskDo.setTotalShares(Util.getTotalShares(getActions()));
        setTaskState(taskDo);
    }

    /**
     * All subtasks are built eagerly here, so each subtask's constructor, with its spec builds,
     * lock and share total, runs during this task's construction; an empty singleCloneSpecs gives
     * an action with zero subtasks.
     */
    private ActionLink createActionLinkForFinalizeSingleCloneTask(CloneFinalizeSpec finalizeSpec)
            throws CPException {

        List<FinalizeSingleCloneTask> subTasks = new ArrayList<>();

        for (int i = 0; i < finalizeSpec.singleCloneSpecs.length; i++) {
            FinalizeSingleCloneTask subTask = new FinalizeSingleCloneTask(getRequest(), providerConnection,
                    this.finalizeSpec, this.finalizeSpec.singleCloneSpecs[i]);

            subTasks.add(subTask);
        }

        // The endpoint comes from the same provider connection spec that was used to obtain the
        // connection.
        ServiceEndPoint srvEndPoint = new ServiceEndPoint(finalizeSpec.providerConnSpec);
        ExecuteMultipleTasksAction action = new ExecuteMultipleTasksAction(this,
                subTasks.toArray(new FinalizeSingleCloneTask[subTasks.size()]),
                srvEndPoint);

        return new ActionLink(action, null, null, null);
    }

    public List<ActionLink> build() throws CPException {

        List<ActionLink> actionLinks = new ArrayList<>();

        // There is exactly one link, so the task's total shares are summed over this single
        // multi-task action.
        actionLinks.add(createActionLinkForFinalizeSingleCloneTask(this.finalizeSpec));

        return actionLinks;
    }

}

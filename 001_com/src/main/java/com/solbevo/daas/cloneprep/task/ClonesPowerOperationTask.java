/*
 * Deletes a batch of clones, or applies one power operation to them, by running one
 * SingleClonePowerOpTask per clone under a single ExecuteMultipleTasksAction. The constructor
 * finds the provider connection for the spec and writes the hypervisor's supported container type
 * into the spec's template. It then builds the one action link and only after that sizes the task
 * state from the resulting actions. remodelSpec first normalises the spec in place so that
 * singleCloneSpecs is populated. Every sub-task receives the same shared spec plus its own index
 * into that array.
 */
package com.solbevo.daas.cloneprep.task;

import com.solbevo.daas.cloneprep.action.ExecuteMultipleTasksAction;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.common.util.Util;
import com.solbevo.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.solbevo.daas.cloneprep.dataobject.TaskStateDo;
import com.solbevo.daas.cloneprep.model.cpe.ClonePowerSpec;
import com.solbevo.daas.cloneprep.providersubsystem.IProviderConnection;
import com.solbevo.daas.cloneprep.providersubsystem.ProviderConnectionFactory;
import com.solbevo.daas.cloneprep.request.Request;
import com.solbevo.daas.cloneprep.service.SingleCloneSpec;
import com.solbevo.daas.cloneprep.workflowengine.ActionLink;
import com.solbevo.daas.cloneprep.workflowengine.ClonePowerOperationType;
import com.solbevo.daas.cloneprep.workflowengine.ProgressRegisterableTask;
import com.solbevo.daas.cloneprep.workflowengine.ServiceEndPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ClonesPowerOperationTask extends ProgressRegisterableTask {

    final IProviderConnection providerConnection;
    final ServiceEndPoint srvEndpoint;
    final ClonePowerSpec powerSpec;
    final ClonePowerOperationType powerOpType;

    public ClonesPowerOperationTask(Request request, ClonePowerSpec powerSpec, ClonePowerOperationType powerOpType)
            throws CPException {
        super(request);
        this.powerOpType = powerOpType;
        this.powerSpec = powerSpec;
        this.providerConnection = ProviderConnectionFactory.getInstance()
                .getProviderConnection(powerSpec.providerConnSpec);
        // Checks the connection before the hypervisor capabilities are read from it two lines
        // below.
        Assert.notNull(providerConnection, "providerConnection is null");
        this.srvEndpoint = new ServiceEndPoint(powerSpec.providerConnSpec);
        // This mutates the caller's spec object, and every sub-task later receives that same
        // powerSpec, so they all see this container type.
        this.powerSpec.templateSpec.vmContainerType = providerConnection.getHypervisorCapabilities()
                .getSupportedVmContainerType();
        // Actions must be added before the task state is created, because the total shares below
        // are computed from getActions().
        addActionLinks(build());
        TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
        taskDo.setTotalShares(Util.getTotalShares(getActions()));
        setTaskState(taskDo);
    }

    private ActionLink createActionLinkForClonesPowerOpTasks()
            throws CPException {
        List<SingleClonePowerOpTask> subTasks = new ArrayList<>();
        // Must run before the loop, which reads singleCloneSpecs.length; after this call that
        // array is always non-null or an exception has been thrown.
        remodelSpec(powerSpec);
        for (int i = 0; i < powerSpec.singleCloneSpecs.length; i++) {
            // Each sub-task gets the whole spec plus its position, e.g. three clones produce
            // sub-tasks with indices 0, 1 and 2 that all share powerSpec.
            SingleClonePowerOpTask subTask = new SingleClonePowerOpTask(getRequest(), providerConnection, i, powerSpec,
                    powerOpType);
            subTasks.add(subTask);
        }
        ExecuteMultipleTasksAction action = new ExecuteMultipleTasksAction(this,
                subTasks.toArray(new SingleClonePowerOpTask[subTasks.size()]), srvEndpoint);
        // The fan-out action needs no pre, post or extra callbacks, so all three are null.
        return new ActionLink(action, null, null, null);
    }

    public List<ActionLink> build() throws CPException {
        List<ActionLink> actionLinks = new ArrayList<>();
        actionLinks.add(createActionLinkForClonesPowerOpTasks());
        return actionLinks;
    }

    /**
     * Leaves an existing singleCloneSpecs untouched; otherwise it pairs cloneUUIDs[i] with
     * cloneNames[i], sizing by cloneUUIDs, so cloneNames must be at least that long. For example
     * UUIDs [a, b] with names [x, y] give specs (a, x) and (b, y), and empty arrays give zero
     * specs and hence no sub-tasks.
     */
    void remodelSpec(ClonePowerSpec powerSpec) {
        if (powerSpec.singleCloneSpecs != null) {
            return;
        }
        if (powerSpec.cloneUUIDs != null && powerSpec.cloneNames != null) {
            powerSpec.singleCloneSpecs = new SingleCloneSpec[powerSpec.cloneUUIDs.length];
            for (int i = 0; i < powerSpec.cloneUUIDs.length; i++) {
                powerSpec.singleCloneSpecs[i] = new SingleCloneSpec();
                powerSpec.singleCloneSpecs[i].cloneUUID = powerSpec.cloneUUIDs[i];
                powerSpec.singleCloneSpecs[i].cloneName = powerSpec.cloneNames[i];
            }
        } else {
            throw new IllegalArgumentException("Must provide either singleCloneSpecs or cloneUUIDs and cloneNames");
        }
    }

}

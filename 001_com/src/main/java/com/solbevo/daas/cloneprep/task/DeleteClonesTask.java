/*
 * Deletes a batch of clones by running one DeleteSingleCloneTask per clone under a single
 * ExecuteMultipleTasksAction. The constructor finds the provider connection for the spec and
 * writes the hypervisor's supported container type into the spec's template. It then builds the
 * one action link and sizes the task state from the actions it produced. remodelSpec fills
 * singleCloneSpecs in place before the sub-tasks are created, also carrying guest computer names
 * unless AD accounts are to be preserved. Every sub-task receives the shared spec and its index.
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
import com.solbevo.daas.cloneprep.service.CloneDeleteSpec;
import com.solbevo.daas.cloneprep.service.SingleCloneSpec;
import com.solbevo.daas.cloneprep.workflowengine.ActionLink;
import com.solbevo.daas.cloneprep.workflowengine.ProgressRegisterableTask;
import com.solbevo.daas.cloneprep.workflowengine.ServiceEndPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DeleteClonesTask extends ProgressRegisterableTask {

    private static final CPLogger log = new CPLogger(DeleteClonesTask.class);
    private IProviderConnection providerConnection;
    private final CloneDeleteSpec deleteSpec;

    public DeleteClonesTask(Request request, CloneDeleteSpec deleteSpec) throws CPException {
        super(request);
        this.deleteSpec = deleteSpec;

        this.providerConnection = ProviderConnectionFactory.getInstance()
                .getProviderConnection(deleteSpec.providerConnSpec);

        // Checks the connection before its capabilities are read on the next statement.
        Assert.notNull(providerConnection, "providerConnection is null");
        // Mutates the caller's spec, which every DeleteSingleCloneTask later receives, so they all
        // see this container type.
        this.deleteSpec.templateSpec.vmContainerType = providerConnection.getHypervisorCapabilities()
                .getSupportedVmContainerType();
        // Actions must be added before the shares are totalled from getActions().
        addActionLinks(build());

        TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
        taskDo.setTotalShares(Util.getTotalShares(getActions()));
        setTaskState(taskDo);
    }

    private ActionLink createActionLinkForDeleteSingleCloneTask(CloneDeleteSpec deleteSpec) throws CPException {
        List<DeleteSingleCloneTask> subTasks = new ArrayList<>();
        // build() passes the deleteSpec field, so this parameter and this.deleteSpec are the same
        // object and the normalisation is visible to the sub-tasks.
        remodelSpec(deleteSpec);
        for (int i = 0; i < deleteSpec.singleCloneSpecs.length; i++) {
            // For example, two clones give sub-tasks with indices 0 and 1, both reading the same
            // spec.
            DeleteSingleCloneTask subTask = new DeleteSingleCloneTask(getRequest(), providerConnection, i,
                    this.deleteSpec);
            subTasks.add(subTask);
        }
        ServiceEndPoint srvEndPoint = new ServiceEndPoint(deleteSpec.providerConnSpec);
        // All per-clone deletions run under one fan-out action with no pre, post or extra
        // callbacks.
        ExecuteMultipleTasksAction action = new ExecuteMultipleTasksAction(this,
                subTasks.toArray(new DeleteSingleCloneTask[subTasks.size()]), srvEndPoint);
        ActionLink actionLink = new ActionLink(action, null, null, null);
        return actionLink;
    }

    public List<ActionLink> build() throws CPException {
        List<ActionLink> actionLinks = new ArrayList<>();
        actionLinks.add(createActionLinkForDeleteSingleCloneTask(deleteSpec));
        return actionLinks;
    }

    /**
     * Keeps an existing singleCloneSpecs; otherwise it pairs entries by index from cloneUUIDs and
     * cloneNames, sized by cloneUUIDs. guestComputerNames is read only when preserveAdAccount is
     * false, and must then be at least as long as cloneUUIDs. When AD accounts are preserved,
     * guestComputerName is left unset on every spec.
     */
    void remodelSpec(CloneDeleteSpec deleteSpec) {
        if (deleteSpec.singleCloneSpecs != null) {
            return;
        }
        if (deleteSpec.cloneUUIDs != null && deleteSpec.cloneNames != null) {
            deleteSpec.singleCloneSpecs = new SingleCloneSpec[deleteSpec.cloneUUIDs.length];
            for (int i = 0; i < deleteSpec.singleCloneSpecs.length; i++) {
                deleteSpec.singleCloneSpecs[i] = new SingleCloneSpec();
                deleteSpec.singleCloneSpecs[i].cloneUUID = deleteSpec.cloneUUIDs[i];
                deleteSpec.singleCloneSpecs[i].cloneName = deleteSpec.cloneNames[i];
                if (!deleteSpec.preserveAdAccount) {
                    deleteSpec.singleCloneSpecs[i].guestComputerName = deleteSpec.guestComputerNames[i];
                }
            }
        } else {
            throw new IllegalArgumentException("Must provide either singleCloneSpecs or cloneUUIDs and cloneNames");
        }
    }
}

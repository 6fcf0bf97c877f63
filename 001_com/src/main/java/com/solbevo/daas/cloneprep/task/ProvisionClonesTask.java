/*
 * Provisions a batch of clones by wrapping one CreateSingleCloneTask per single-clone spec inside
 * a single action that runs them as sub-tasks. The constructor resolves the provider connection
 * and writes the provider's VM container type into the spec before building the flow. It then
 * takes a lock keyed on the master VM UUID and this class, and sums task shares over the added
 * actions.
 */
package com.solbevo.daas.cloneprep.task;

import com.solbevo.daas.cloneprep.action.ExecuteMultipleTasksAction;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.common.util.Util;
import com.solbevo.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.solbevo.daas.cloneprep.dataobject.TaskStateDo;
import com.solbevo.daas.cloneprep.providersubsystem.IProviderConnection;
import com.solbevo.daas.cloneprep.providersubsystem.ProviderConnectionFactory;
import com.solbevo.daas.cloneprep.request.Request;
import com.solbevo.daas.cloneprep.service.CloneProvisioningSpec;
import com.solbevo.daas.cloneprep.service.SingleCloneCreationSpec;
import com.solbevo.daas.cloneprep.workflowengine.ActionLink;
import com.solbevo.daas.cloneprep.workflowengine.LockManager;
import com.solbevo.daas.cloneprep.workflowengine.ProgressRegisterableTask;
import com.solbevo.daas.cloneprep.workflowengine.ServiceEndPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ProvisionClonesTask extends ProgressRegisterableTask {
    private IProviderConnection providerConnection;
    private final CloneProvisioningSpec provSpec;

    public ProvisionClonesTask(Request request, CloneProvisioningSpec provSpec) throws CPException {
        super(request);
        this.provSpec = provSpec;
        this.providerConnection = ProviderConnectionFactory.getInstance().getProviderConnection(provSpec.providerConnSpec);
        Assert.notNull(providerConnection, "providerConnection is null");
        // Set before build() so the sub-tasks created there see the provider's container type in
        // the shared spec.
        this.provSpec.templateSpec.vmContainerType = providerConnection.getHypervisorCapabilities().getSupportedVmContainerType();
        List<ActionLink> flow = build();
        addActionLinks(flow);
        LockManager.InterTaskLock lock = LockManager.createInternalTemplateCpeOperationLock(provSpec.masterVmSpec.vmUUID, this.getClass());
        setCpeInterTaskLock(lock);
        TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
        taskDo.setTotalShares(Util.getTotalShares(getActions()));
        setTaskState(taskDo);
    }

    /**
     * Creates one sub-task per single-clone spec, each sharing this task's request, provider
     * connection and provisioning spec. An empty spec array yields an action with no sub-tasks.
     */
    private ActionLink createActionLinkForCreateSingleCloneTasks() throws CPException {
        SingleCloneCreationSpec[] cloneSpecs = provSpec.singleCloneSpecs;
        List<CreateSingleCloneTask> subTasks = new ArrayList<CreateSingleCloneTask>();
        for (SingleCloneCreationSpec cloneSpec : cloneSpecs) {
            CreateSingleCloneTask subTask = new CreateSingleCloneTask(getRequest(), providerConnection, provSpec, cloneSpec);
            subTasks.add(subTask);
        }

        ServiceEndPoint srvEndpoint = new ServiceEndPoint(provSpec.providerConnSpec);
        ExecuteMultipleTasksAction action = new ExecuteMultipleTasksAction(this, subTasks.toArray(new CreateSingleCloneTask[subTasks.size()]), srvEndpoint);
        ActionLink actionLink = new ActionLink(action, null, null, null);
        return actionLink;
    }


    /**
     * The flow always holds exactly one link, the multi-task action.
     */
    public List<ActionLink> build() throws CPException {
        List <ActionLink> actionLinks = new ArrayList<>();

        actionLinks.add(createActionLinkForCreateSingleCloneTasks());
        return actionLinks;
    }
}

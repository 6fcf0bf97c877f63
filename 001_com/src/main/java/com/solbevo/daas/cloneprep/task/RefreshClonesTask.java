package com.solbevo.daas.cloneprep.task;

import com.solbevo.daas.cloneprep.action.ExecuteMultipleTasksAction;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.common.util.Util;
import com.solbevo.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.solbevo.daas.cloneprep.dataobject.TaskStateDo;
import com.solbevo.daas.cloneprep.model.cpe.CloneRefreshSpec;
import com.solbevo.daas.cloneprep.model.cpe.VmResourceInfo;
import com.solbevo.daas.cloneprep.providersubsystem.IProviderConnection;
import com.solbevo.daas.cloneprep.providersubsystem.ProviderConnectionFactory;
import com.solbevo.daas.cloneprep.request.Request;
import com.solbevo.daas.cloneprep.service.SingleCloneSpec;
import com.solbevo.daas.cloneprep.workflowengine.ActionLink;
import com.solbevo.daas.cloneprep.workflowengine.ProgressRegisterableTask;
import com.solbevo.daas.cloneprep.workflowengine.ServiceEndPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Plans a refresh of every clone in the spec as one action link that runs a RefreshSingleCloneTask
 * per clone under a single ExecuteMultipleTasksAction.
 */
public class RefreshClonesTask extends ProgressRegisterableTask {

    private IProviderConnection providerConnection;

    private final CloneRefreshSpec refreshSpec;

    public RefreshClonesTask(Request request, CloneRefreshSpec refreshSpec) throws CPException {
        super(request);

        this.refreshSpec = refreshSpec;

        providerConnection = ProviderConnectionFactory.getInstance().getProviderConnection(refreshSpec.providerConnSpec);
        // Checked here because the capabilities call on the next statement dereferences the
        // connection.
        Assert.notNull(providerConnection, "providerConnection is null");

        // Set the supported vm container type in the template spec of this refresh operation
        this.refreshSpec.templateSpec.vmContainerType = providerConnection.getHypervisorCapabilities().getSupportedVmContainerType();

        // build the action links required for planning to refresh the clones
        addActionLinks(build());

        // create the global task state dataobject
        TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
        // Must follow addActionLinks, since the share total is counted from the actions already
        // registered.
        taskDo.setTotalShares(Util.getTotalShares(getActions()));
        setTaskState(taskDo);
    }

    private ActionLink createActionLinkForRefreshSingleCloneTasks(CloneRefreshSpec refreshSpec) throws CPException {
        List<RefreshSingleCloneTask> subTasks = new ArrayList<>();
        // Must run before the loop: a legacy payload has a null cloneSpecs until it is normalized
        // here, and the loop reads its length.
        remodelSpec(refreshSpec);

        // One sub-task per clone spec, and the index picks that clone's entry. An empty cloneSpecs
        // array gives an action with no sub-tasks.
        for (int i = 0; i < refreshSpec.cloneSpecs.length; i++) {
            RefreshSingleCloneTask subTask =
                    new RefreshSingleCloneTask(getRequest(), providerConnection, i, this.refreshSpec);
            subTasks.add(subTask);
        }
        ServiceEndPoint srvEndPoint = new ServiceEndPoint(refreshSpec.providerConnSpec);
        // Every sub-task runs against the same service endpoint, built from the request's provider
        // connection spec.
        ExecuteMultipleTasksAction action = new ExecuteMultipleTasksAction(this, subTasks.toArray(new RefreshSingleCloneTask[subTasks.size()]), srvEndPoint);
        return new ActionLink(action, null /*preAction*/, null /*postAction*/, null);
    }

    public List<ActionLink> build() throws CPException {
        List<ActionLink> actionLinks = new ArrayList<>();
        // ActionLink for modeling RefreshCloneTasks
        actionLinks.add(createActionLinkForRefreshSingleCloneTasks(this.refreshSpec));
        return actionLinks;
    }

    /**
     * Method to support backward-compatibility i.e. support for legacy request-payload.
     * The refresh-clone-spec may contain either the legacy cloneNames and cloneUUIDs or
     * the SingleCloneSpec[] array. Hence this method purpose is to normalize spec which may contain
     * either format to only contain the SingleCloneSpec[] array consistently.
     *
     * @param refreshSpec that may have either
     *                    - legacy cloneNames and cloneUUIDs or
     *                    - new refreshSpec.cloneSpecs array.
     */
    void remodelSpec(CloneRefreshSpec refreshSpec) {
        // if caller set per-clone spec, just return; since its already set
        if (refreshSpec.cloneSpecs != null) {
            // A non-null cloneSpecs is kept as given, even when it is empty. Any legacy cloneUUIDs
            // and cloneNames are then ignored.
            return;
        }
        // At this point, if the legacy cloneUUIDs and cloneNames are not set, we dont know which
        // clone we need to refresh, so reject it.
        if (refreshSpec.cloneUUIDs != null && refreshSpec.cloneNames != null) {
            // Only element 0 of each legacy array is used, so a legacy payload always yields
            // exactly one clone. An empty legacy array throws ArrayIndexOutOfBoundsException here.
            // The top-level snapshotId becomes that clone's snapshotMoid.
            refreshSpec.cloneSpecs = new SingleCloneSpec[1];
            refreshSpec.cloneSpecs[0] = new SingleCloneSpec();
            refreshSpec.cloneSpecs[0].cloneUUID = refreshSpec.cloneUUIDs[0];
            refreshSpec.cloneSpecs[0].cloneName = refreshSpec.cloneNames[0];
            VmResourceInfo.VmSnapshotSpec snapshotSpec = new VmResourceInfo.VmSnapshotSpec();
            snapshotSpec.snapshotMoid = refreshSpec.snapshotId;
            refreshSpec.cloneSpecs[0].snapshotSpec = snapshotSpec;
            return;
        }
        // Reached when cloneSpecs is null and at least one of cloneUUIDs or cloneNames is null.
        // Supplying only one of the two legacy arrays is rejected.
        throw new IllegalArgumentException("Must provide either cloneSpecs or both cloneUUIDs and cloneNames");
    }

}

/*
 * Sets up a workflow task that resyncs a set of clones. It resolves the provider connection from
 * the spec, builds an ordered list of action links, and then takes an inter-task lock and records
 * task state. The first link creates the ResyncVMs VM container. The second runs one
 * ResyncSingleCloneTask per clone spec inside a single ExecuteMultipleTasksAction. All links and
 * subtasks are built eagerly in the constructor, so the whole chain exists before the task runs.
 */
package com.solbevo.daas.cloneprep.task;

import com.solbevo.daas.cloneprep.action.ExecuteMultipleTasksAction;
import com.solbevo.daas.cloneprep.action.cpe.CreateVmContainerAction;
import com.solbevo.daas.cloneprep.action.cpe.DeleteVmContainerAction;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.common.util.CpeUtil;
import com.solbevo.daas.cloneprep.common.util.Util;
import com.solbevo.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.solbevo.daas.cloneprep.dataobject.TaskStateDo;
import com.solbevo.daas.cloneprep.providersubsystem.IProviderConnection;
import com.solbevo.daas.cloneprep.providersubsystem.ProviderConnectionFactory;
import com.solbevo.daas.cloneprep.request.Request;
import com.solbevo.daas.cloneprep.service.CloneResyncSpec;
import com.solbevo.daas.cloneprep.service.SingleCloneResyncSpec;
import com.solbevo.daas.cloneprep.service.TemplateSpec;
import com.solbevo.daas.cloneprep.workflowengine.ActionLink;
import com.solbevo.daas.cloneprep.workflowengine.LockManager;
import com.solbevo.daas.cloneprep.workflowengine.ProgressRegisterableTask;
import com.solbevo.daas.cloneprep.workflowengine.ServiceEndPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ResyncClonesTask extends ProgressRegisterableTask {
  private final IProviderConnection providerConnection;
  private final CloneResyncSpec resyncSpec;

  public ResyncClonesTask(Request request, CloneResyncSpec resyncSpec) throws CPException {
    super(request);
    this.resyncSpec = resyncSpec;
    providerConnection =
        ProviderConnectionFactory.getInstance().getProviderConnection(resyncSpec.providerConnSpec);
    // Construction stops here, before the spec is changed or any link is built, if the factory
    // returns no connection for the spec.
    Assert.notNull(providerConnection, "providerConnection is null");
    // The container type is written into the shared template spec before build(). Every container
    // template spec derived below therefore carries the provider's supported type, and the same
    // changed resyncSpec object reaches each subtask.
    this.resyncSpec.templateSpec.vmContainerType =
        providerConnection.getHypervisorCapabilities().getSupportedVmContainerType();
    // Links must be added before the share total is computed, because getTotalShares counts over
    // getActions().
    addActionLinks(build());
    // The lock is keyed on the new master VM's UUID, not on any clone's UUID.
    LockManager.InterTaskLock lock =
        LockManager.createInternalTemplateCpeOperationLock(
            resyncSpec.newMasterVmSpec.vmUUID, getClass());
    setCpeInterTaskLock(lock);
    TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), getClass().getSimpleName());
    // The total is taken from the actions added by build() above, so it reflects the container
    // link plus the fan-out action.
    taskDo.setTotalShares(Util.getTotalShares(getActions()));
    setTaskState(taskDo);
  }

  // Create ActionLink to create ResyncVMs Container
  private ActionLink createActionLinkToCreateResyncVmContainer() {
    TemplateSpec templateSpec =
        CpeUtil.getTemplateSpecForVmContainer(
            resyncSpec.templateSpec, "ResyncVMs");
    CreateVmContainerAction createResyncContainerAction =
        new CreateVmContainerAction(this, providerConnection, templateSpec);
    return new ActionLink(createResyncContainerAction, null, null, null);
  }

  /**
   * Builds the ActionLink that runs one ResyncSingleCloneTask per clone in the resync spec
   *
   * <p>[1] ExecuteMultipleTasksAction
   *
   * @return ActionLink
   */
  private ActionLink createActionLinkForResyncSingleCloneTasks() throws CPException {
    // This is the same array the subtasks read from. Each subtask gets the shared resyncSpec plus
    // its own entry.
    SingleCloneResyncSpec[] cloneResyncSpecs = resyncSpec.singleCloneSpecs;
    List<ResyncSingleCloneTask> subTasks = new ArrayList<>();
    // An empty singleCloneSpecs array still yields the action, just with zero subtasks. Each
    // subtask builds its own links in its constructor, so a CPException from any one clone aborts
    // construction of this whole task.
    for (SingleCloneResyncSpec cloneResyncSpec : cloneResyncSpecs) {
      ResyncSingleCloneTask subTask =
          new ResyncSingleCloneTask(getRequest(), providerConnection, resyncSpec, cloneResyncSpec);
      subTasks.add(subTask);
    }
    // The endpoint comes from the same connection spec the provider connection was resolved from
    // above.
    ServiceEndPoint srvEndpoint = new ServiceEndPoint(resyncSpec.providerConnSpec);
    ExecuteMultipleTasksAction action =
        new ExecuteMultipleTasksAction(
            this, subTasks.toArray(new ResyncSingleCloneTask[subTasks.size()]), srvEndpoint);
    return new ActionLink(action, null, null, null);
  }

  // Create ActionLink to delete ResyncVMs Container
  private ActionLink createActionLinkToDeleteResyncVmContainer() {
    TemplateSpec templateSpec =
        CpeUtil.getTemplateSpecForVmContainer(
            resyncSpec.templateSpec, "ResyncVMs");
    DeleteVmContainerAction deleteResyncContainerAction =
        new DeleteVmContainerAction(this, providerConnection, templateSpec);
    return new ActionLink(deleteResyncContainerAction, null, null, null);
  }

  /**
   * Builds the link that creates the ResyncVMs container, then the fan-out over all clones.
   */
  public List<ActionLink> build() throws CPException {
    List<ActionLink> actionLinks = new ArrayList<>();
    // The container link is placed ahead of the per-clone fan-out in the returned list.
    actionLinks.add(createActionLinkToCreateResyncVmContainer());
    actionLinks.add(createActionLinkForResyncSingleCloneTasks());
    return actionLinks;
  }
}

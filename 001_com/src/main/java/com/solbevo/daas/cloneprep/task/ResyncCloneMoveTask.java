package com.solbevo.daas.cloneprep.task;

import com.solbevo.daas.cloneprep.action.cpe.GetVmInfoAction;
import com.solbevo.daas.cloneprep.action.cpe.MoveVmAction;
import com.solbevo.daas.cloneprep.action.cpe.ShutdownVmAction;
import com.solbevo.daas.cloneprep.action.cpe.WaitThenPowerOffVmAction;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.callbacks.PostActionExecute;
import com.solbevo.daas.cloneprep.common.callbacks.PreActionExecute;
import com.solbevo.daas.cloneprep.common.util.CpeUtil;
import com.solbevo.daas.cloneprep.common.util.Util;
import com.solbevo.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.solbevo.daas.cloneprep.dataobject.TaskStateDo;
import com.solbevo.daas.cloneprep.model.cpe.ClonePowerSpec;
import com.solbevo.daas.cloneprep.model.cpe.VmInfo;
import com.solbevo.daas.cloneprep.model.cpe.VmInfoSpec;
import com.solbevo.daas.cloneprep.providersubsystem.IProviderConnection;
import com.solbevo.daas.cloneprep.request.Request;
import com.solbevo.daas.cloneprep.service.CloneResyncSpec;
import com.solbevo.daas.cloneprep.service.SingleCloneResyncSpec;
import com.solbevo.daas.cloneprep.service.TemplateSpec;
import com.solbevo.daas.cloneprep.workflowengine.ActionLink;
import com.solbevo.daas.cloneprep.workflowengine.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * This class contains the workflow state-machine for moving a resync clone from
 * the pool VM container to the resync VM container.
 *
 * Actions, in order:
 *   Get VmInfo -> Shutdown VM -> Wait Then Power Off VM -> Move VM
 */
public class ResyncCloneMoveTask extends Task {

    private final IProviderConnection providerConnection;
    private final CloneResyncSpec resyncSpec;
    private final SingleCloneResyncSpec singleCloneResyncSpec;
    private final String cloneMoid;
    private VmInfo resyncVmInfo;
    private final VmInfoSpec resyncVmInfoSpec;
    private final ClonePowerSpec powerSpec;

    public ResyncCloneMoveTask(Request request, IProviderConnection providerConnection,
                               CloneResyncSpec resyncSpec,
                               SingleCloneResyncSpec singleCloneResyncSpec,
                               String cloneMoid)
            throws CPException {
        super(request);

        this.providerConnection = providerConnection;
        this.resyncSpec = resyncSpec;
        this.singleCloneResyncSpec = singleCloneResyncSpec;
        this.cloneMoid = cloneMoid;

        // The info and power specs resolve the VM in the PoolVMs container, where it lives until
        // the final move step.
        this.resyncVmInfoSpec =
                CpeUtil.buildVmInfoSpec(CpeUtil.getTemplateSpecForVmContainer(resyncSpec.templateSpec,
                                                                              "PoolVMs"),
                        resyncSpec.workloadContainerSpec, singleCloneResyncSpec);

        this.powerSpec =
                CpeUtil.buildClonePowerSpec(
                        CpeUtil.getTemplateSpecForVmContainer(resyncSpec.templateSpec, "PoolVMs"),
                        resyncSpec.workloadContainerSpec,
                        singleCloneResyncSpec);

        // Must follow the spec assignments above, since the link builders capture them.
        addActionLinks(build());

        // create task state dataobject
        TaskStateDo taskDo =
                new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
        taskDo.setTotalShares(Util.getTotalShares(getActions()));
        setTaskState(taskDo);
    }

    private ActionLink constructActionLinkToGetResyncVmInfo() {
        GetVmInfoAction getVmInfoAction = new GetVmInfoAction(
                this,
                providerConnection,
                resyncVmInfoSpec,
                0);

        // Create a post action callback, to populate the vmInfo when getVMInfo action finishes its execution
        PostActionExecute postAction = inheritAction -> {
            // Written when GetVmInfo finishes. Until then resyncVmInfo is null.
            resyncVmInfo = getVmInfoAction.getVmInfo();
        };

        return new ActionLink(getVmInfoAction, null /* preActionExec */, postAction, null /* failureEvtHandler */);
    }

    /**
     * The pre-action reads resyncVmInfo at execution time, after the GetVmInfo post-action has
     * filled it. Reading it while building the link would capture null.
     */
    private ActionLink constructActionLinkToShutdownResyncVm() {
        // Capture the vmInfo for Shutdown action from the result of GetVmInfo action

        PreActionExecute preAction = () -> new ShutdownVmAction.ExecuteParam(resyncVmInfo);

        ShutdownVmAction shutdownVmAction =
                new ShutdownVmAction(this, providerConnection, powerSpec, 0, true /* This is planned as child action */);

        return new ActionLink(shutdownVmAction, preAction /* preActionExec */,
                null /* postActionExec */, null /* failureEvtHandler */);
    }

    private ActionLink constructActionLinkToWaitThenPowerOffResyncVm() {
        WaitThenPowerOffVmAction waitThenPowerOffVmAction =
                new WaitThenPowerOffVmAction(this, providerConnection, powerSpec, 0);

        return new ActionLink(waitThenPowerOffVmAction, null /* preActionExec */,
               null /* postActionExec */, null /* failureEvtHandler */);
    }

    /**
     * The VM is located through the PoolVMs-based info spec. The ResyncVMs template spec supplies
     * the destination container.
     */
    private ActionLink constructActionLinkToMoveResyncVm() {
        // move old-clone to the resync VM container
        TemplateSpec templateSpec = CpeUtil.getTemplateSpecForVmContainer(resyncSpec.templateSpec,
                "ResyncVMs");
        MoveVmAction moveVmAction =
                new MoveVmAction(this, providerConnection, resyncVmInfoSpec, 0, templateSpec);

        return new ActionLink(moveVmAction, null /* preActionExec */,
                null /* postActionExec */, null /* failureEvtHandler */);
    }

    /**
     * Order matters: vm-info must be captured before shutdown uses it, and the VM is moved only
     * after it is confirmed powered off.
     */
    public List<ActionLink> build() throws CPException {
        List<ActionLink> actionLinks = new ArrayList<>();
        // Step 1 - get vm-info
        actionLinks.add(constructActionLinkToGetResyncVmInfo());
        // Step 2 - shutdown vm
        actionLinks.add(constructActionLinkToShutdownResyncVm());
        // Step 3 - wait for its poweroff to finish
        actionLinks.add(constructActionLinkToWaitThenPowerOffResyncVm());
        // Step 4 - Move old-clone to the resync VM container
        actionLinks.add(constructActionLinkToMoveResyncVm());

        return actionLinks;
    }
}

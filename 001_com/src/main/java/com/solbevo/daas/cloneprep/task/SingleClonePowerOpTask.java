/*
 * Builds a workflow task that runs one power operation (power on, power off, shutdown, reboot or
 * reset) on a single clone, picked by index from a ClonePowerSpec. The constructor assembles two
 * action links: a lookup that fetches the clone's VmInfo, then the action for the chosen
 * operation. The lookup's post-callback stores its result in the vmInfo field, and the power
 * action's pre-callback reads that field to build its execute parameter, so the lookup has to run
 * first. The constructor also attaches a per-clone inter-task lock and a task state whose share
 * total comes from the built actions.
 */
package com.solbevo.daas.cloneprep.task;

import com.solbevo.daas.cloneprep.action.cpe.GetVmInfoAction;
import com.solbevo.daas.cloneprep.action.cpe.PowerOffVmAction;
import com.solbevo.daas.cloneprep.action.cpe.PowerOnVmAction;
import com.solbevo.daas.cloneprep.action.cpe.ResetVmAction;
import com.solbevo.daas.cloneprep.action.cpe.RestartVmAction;
import com.solbevo.daas.cloneprep.action.cpe.ShutdownVmAction;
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
import com.solbevo.daas.cloneprep.workflowengine.ActionLink;
import com.solbevo.daas.cloneprep.workflowengine.ClonePowerOperationType;
import com.solbevo.daas.cloneprep.workflowengine.LockManager;
import com.solbevo.daas.cloneprep.workflowengine.SingleCloneTask;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SingleClonePowerOpTask extends SingleCloneTask {

    private final IProviderConnection       providerConnection;
    final ClonePowerSpec               powerSpec;
    final ClonePowerOperationType operationType;
    final int cloneIndex;
    /**
     * Set only at run time, by the lookup link's post-callback; it is null during construction and
     * until the lookup has executed.
     */
    private VmInfo vmInfo;

    public SingleClonePowerOpTask(Request request, IProviderConnection providerConnection,
        int cloneIndex,
        ClonePowerSpec powerOpSpec,
        ClonePowerOperationType operationType)
            throws CPException {
        // The clone UUID is read from singleCloneSpecs at cloneIndex, so an index outside that
        // array fails here with ArrayIndexOutOfBoundsException before any field is set.
        super(request, powerOpSpec.singleCloneSpecs[cloneIndex].cloneUUID);
        this.providerConnection = providerConnection;
        this.powerSpec = powerOpSpec;
        // This writes into the caller's spec object. It must happen before build(), because the
        // VmInfo spec and every power action read powerSpec.templateSpec.
        this.powerSpec.templateSpec.vmContainerName = "PoolVMs";
        this.operationType = operationType;
        this.cloneIndex = cloneIndex;
        // operationType and cloneIndex are assigned above because build() reads both, and the
        // share total below counts the actions these links add.
        this.addActionLinks(build());
        
        // The lock is keyed on this clone's UUID and this task class.
        LockManager.InterTaskLock cLock = LockManager.createSingleCloneCpeOperationLock(cloneUuid, getClass());
        this.setCpeInterTaskLock(cLock);

        TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(),
                getClass().getSimpleName());
        // Shares are counted over the actions just added. For example, a POWERON task is sized
        // from two actions: the lookup and the power-on.
        taskDo.setTotalShares(Util.getTotalShares(getActions()));
        this.setTaskState(taskDo);
    }

    private ActionLink constructActionLinkToGetVmInfo() {
        VmInfoSpec machineInfoSpec = CpeUtil.buildVmInfoSpec(powerSpec.templateSpec,
                powerSpec.workloadContainerSpec,
                powerSpec.singleCloneSpecs);
        GetVmInfoAction getVmAction = new GetVmInfoAction(
                this,
                providerConnection,
                machineInfoSpec,
                cloneIndex);

        // Runs after GetVmInfoAction executes and publishes its result to the shared vmInfo field
        // for the power action that follows.
        PostActionExecute postAction = (inheritAction) -> {
            vmInfo = getVmAction.getVmInfo();
        };

        return new ActionLink(getVmAction, null, postAction, null);
    }

    private ActionLink constructActionLinkForPowerOnVm() {
        // Evaluated only when the power action is about to run, so it captures the vmInfo set by
        // the lookup rather than the null present at construction. Each power link below repeats
        // this pattern.
        PreActionExecute preAction = () -> {
            return new PowerOnVmAction.ExecuteParam(vmInfo);
        };

        PowerOnVmAction powerOnAction = new PowerOnVmAction(
                this,
                providerConnection,
                powerSpec,
                cloneIndex,
                true);
        return new ActionLink(powerOnAction, preAction, null, null);
    }

    private ActionLink constructActionLinkForPowerOffVm() {
        PreActionExecute preAction = () -> {
            return new PowerOffVmAction.ExecuteParam(vmInfo);
        };
        PowerOffVmAction powerOffVmAction = new PowerOffVmAction(
                this,
                providerConnection,
                powerSpec,
                cloneIndex,
                true);
        return new ActionLink(powerOffVmAction, preAction, null, null);
    }

    private ActionLink constructActionLinkForShutdownVm() {
        PreActionExecute preAction = () -> {
            return new ShutdownVmAction.ExecuteParam(vmInfo);
        };
        ShutdownVmAction shutdownVmAction = new ShutdownVmAction(
                this,
                providerConnection,
                powerSpec,
                cloneIndex,
                true);
        return new ActionLink(shutdownVmAction, preAction, null, null);
    }

    private ActionLink constructActionLinkForRestartVm() {
        PreActionExecute preAction = () -> {
            return new RestartVmAction.ExecuteParam(vmInfo);
        };
        RestartVmAction restartVmAction = new RestartVmAction(
                this,
                providerConnection,
                powerSpec,
                cloneIndex,
                true);
        return new ActionLink(restartVmAction, preAction, null, null);
    }

    private ActionLink constructActionLinkForResetVm() {
        PreActionExecute preAction = () -> {
            return new ResetVmAction.ExecuteParam(vmInfo);
        };
        ResetVmAction resetVmAction = new ResetVmAction(
                this,
                providerConnection,
                powerSpec,
                cloneIndex,
                true);
        return new ActionLink(resetVmAction, preAction, null, null);
    }

    private List<ActionLink> build() {
        List<ActionLink> actionLinks = new ArrayList<>();
        // The lookup link is always first, so its post-callback fills vmInfo before any power
        // action's pre-callback reads it.
        actionLinks.add(constructActionLinkToGetVmInfo());
        switch (operationType) {
            case POWERON:
                actionLinks.add(constructActionLinkForPowerOnVm());
                break;
            case POWEROFF:
                actionLinks.add(constructActionLinkForPowerOffVm());
                break;
            case SHUTDOWN:
                actionLinks.add(constructActionLinkForShutdownVm());
                break;
            case REBOOT:
                actionLinks.add(constructActionLinkForRestartVm());
                break;
            case RESET:
                actionLinks.add(constructActionLinkForResetVm());
                break;
            // Any other operation type adds no power link, which leaves a task that only fetches
            // the VM info.
            default:
                break;
        }
        return actionLinks;
    }
}

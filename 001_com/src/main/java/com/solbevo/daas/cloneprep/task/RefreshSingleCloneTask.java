package com.solbevo.daas.cloneprep.task;

import com.solbevo.daas.cloneprep.action.ResetAdDomainAction;
import com.solbevo.daas.cloneprep.action.cpe.GetVmInfoAction;
import com.solbevo.daas.cloneprep.action.cpe.PowerOnVmAction;
import com.solbevo.daas.cloneprep.action.cpe.RevertToSnapshotAction;
import com.solbevo.daas.cloneprep.action.cpe.ShutdownVmAction;
import com.solbevo.daas.cloneprep.action.cpe.WaitForShutdownVmAction;
import com.solbevo.daas.cloneprep.ad.AdOperation;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.callbacks.PostActionExecute;
import com.solbevo.daas.cloneprep.common.callbacks.PreActionExecute;
import com.solbevo.daas.cloneprep.common.progress.ProgressReportHandler;
import com.solbevo.daas.cloneprep.common.util.CpeUtil;
import com.solbevo.daas.cloneprep.common.util.Util;
import com.solbevo.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.solbevo.daas.cloneprep.dataobject.TaskStateDo;
import com.solbevo.daas.cloneprep.model.cpe.ClonePowerSpec;
import com.solbevo.daas.cloneprep.model.cpe.CloneRefreshSpec;
import com.solbevo.daas.cloneprep.model.cpe.VmInfo;
import com.solbevo.daas.cloneprep.model.cpe.VmInfoSpec;
import com.solbevo.daas.cloneprep.providersubsystem.IProviderConnection;
import com.solbevo.daas.cloneprep.request.Request;
import com.solbevo.daas.cloneprep.service.CloneProgress;
import com.solbevo.daas.cloneprep.workflowengine.ActionLink;
import com.solbevo.daas.cloneprep.workflowengine.LockManager;
import com.solbevo.daas.cloneprep.workflowengine.SingleCloneTask;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * This class contains the workflow state-machine to revert a clone to a snapshot.
 *
 * Actions, in order:
 *   Get VM Info -> Shut Down VM -> Wait For Shutdown -> Revert To Snapshot
 *   -> Reset AD Account Password -> Power On VM
 */
public class RefreshSingleCloneTask extends SingleCloneTask {

    private static final CPLogger log = new CPLogger(RefreshSingleCloneTask.class);

    private final IProviderConnection providerConnection;

    /**
     * Index into refreshSpec.cloneSpecs. The same index is passed to every per-clone action, so it
     * must stay within that array.
     */
    final int cloneIndex;

    private final CloneRefreshSpec refreshSpec;

    /**
     * Stays null until the GetVmInfo post-action runs. The shutdown pre-action and isLinuxVm read
     * it only after that point.
     */
    private VmInfo vmInfo;

    /**
     * Moves from QUEUED to RUNNING after GetVmInfo, then to CUSTOMIZING after the AD reset
     * succeeds.
     */
    private ProgressReportHandler.CloneStatus cloneProgressState;

    private final CloneProgress.CloneContext.RefreshCloneContext refreshCloneCxt;

    private final VmInfoSpec vmInfoSpec;

    private final ClonePowerSpec powerSpec;

    public RefreshSingleCloneTask(Request request, IProviderConnection providerConnection,
                                  final int cloneIndex, CloneRefreshSpec refreshSpec) throws CPException {
        // Throws if cloneIndex is outside cloneSpecs. The clone's UUID is what the inter-task lock
        // below is keyed on.
        super(request, refreshSpec.cloneSpecs[cloneIndex].cloneUUID);
        this.providerConnection = providerConnection;
        this.cloneIndex = cloneIndex;
        this.refreshSpec = refreshSpec;
        // We override the container name here that was provided by API layer with the pool VM container.
        this.refreshSpec.templateSpec.vmContainerName = "PoolVMs";

        // Built after the container-name override so both specs see it. refreshSpec is shared by
        // all sibling sub-tasks, so each one writes the same value onto the same object.
        vmInfoSpec = CpeUtil.buildVmInfoSpec(refreshSpec.templateSpec, refreshSpec.workloadContainerSpec, refreshSpec.cloneSpecs);
        powerSpec = CpeUtil.buildClonePowerSpec(refreshSpec.templateSpec, refreshSpec.workloadContainerSpec, refreshSpec.cloneSpecs);

        this.cloneProgressState = ProgressReportHandler.CloneStatus.QUEUED;
        this.refreshCloneCxt = new CloneProgress.CloneContext.RefreshCloneContext();
        addActionLinks(build());

        // Register the lock information for this  task
        LockManager.InterTaskLock lock = LockManager.createSingleCloneCpeOperationLock(cloneUuid, this.getClass());
        // The lock is keyed by this clone's UUID and this task class.
        setCpeInterTaskLock(lock);

        // create task state dataobject
        TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
        // Counted after addActionLinks so all six actions contribute shares.
        taskDo.setTotalShares(Util.getTotalShares(getActions()));
        setTaskState(taskDo);
    }

    private ActionLink createActionLinkToGetVMInfo() {
        GetVmInfoAction getVmInfoAction = new GetVmInfoAction(this, providerConnection, vmInfoSpec, cloneIndex,
                                                              false /* Don't plan the vmInfoAction as a child action */);
        // Publishes the VM info for the later shutdown and AD steps. The fields are written in
        // callback order, not at build time.
        PostActionExecute postAction = inheritAction -> {
            vmInfo = getVmInfoAction.getVmInfo();
            cloneProgressState = ProgressReportHandler.CloneStatus.RUNNING; // Advance to next state
        };
        return new ActionLink(getVmInfoAction, null/*preAction*/, postAction, null);
    }

    /**
     * The pre-action reads vmInfo when the shutdown runs, not when this link is built. At build
     * time vmInfo is still null.
     */
    private ActionLink createActionLinkForShutdownVM() {
        // Capture the vmInfo for Shutdown action from the result of GetVmInfo action
        PreActionExecute preAction =
                () -> new ShutdownVmAction.ExecuteParam(vmInfo);

        ShutdownVmAction shutdownAction =
                new ShutdownVmAction(this, providerConnection, powerSpec, cloneIndex, true /* plan the action as child action */);

        return new ActionLink(shutdownAction, preAction, null /*postAction*/, null);
    }

    private ActionLink createActionLinkToWaitForShutdownVM() {
        WaitForShutdownVmAction waitForShutdownVmAction = new WaitForShutdownVmAction(this, providerConnection, vmInfoSpec, cloneIndex);
        return new ActionLink(waitForShutdownVmAction, null /*preAction*/, null /*postAction*/, null);
    }

    private ActionLink createActionLinkForRevertSnapshot() {
        RevertToSnapshotAction revertToSnapshotAction =
                new RevertToSnapshotAction(this, providerConnection, vmInfoSpec, cloneIndex,
                                           refreshSpec.cloneSpecs[cloneIndex].snapshotSpec);

        return new ActionLink(revertToSnapshotAction, null /*preAction*/, null /*postAction*/, null);
    }

    /**
     * The password is generated in the pre-action, at run time, so isLinuxVm sees the VmInfo
     * fetched by the first step. Generating it while building the link would always take the
     * non-Linux path.
     */
    private ActionLink createActionLinkForResetAdAccount() {
        PreActionExecute preAction = () -> {
            String computerAcctPassword = AdOperation.generateComputerAccountDomainPassword(isLinuxVm());
            return new ResetAdDomainAction.ExecuteParam(computerAcctPassword);
        };
        ResetAdDomainAction resetAdAcctAction =
                new ResetAdDomainAction(this, refreshSpec.adSpec, refreshSpec.adSpec.containerPath,
                                        refreshSpec.cloneSpecs[cloneIndex].cloneName);

        // Set the machine password and preferred DC in this clone's context, after resetAD operation is successful.
        // the password is generated in the preAction
        PostActionExecute postAction = inheritAction -> {
            CloneProgress.CloneContext.AdContext adContext = new CloneProgress.CloneContext.AdContext();
            adContext.machinePassword = resetAdAcctAction.getMachinePassword();
            adContext.preferredDcName = resetAdAcctAction.getConnectedAdController();
            refreshCloneCxt.adContext = adContext;
            log.debug("Adding preferredDc:{} to {} CloneContext", adContext.preferredDcName, refreshSpec.cloneSpecs[cloneIndex].cloneName);
            cloneProgressState = ProgressReportHandler.CloneStatus.CUSTOMIZING;
            log.debug("Advancing {} CloneStatus to CUSTOMIZING", refreshSpec.cloneSpecs[cloneIndex].cloneName);
        };

        return new ActionLink(resetAdAcctAction, preAction, postAction, null);
    }

    // Whether the clone runs Linux, based on the result of GetVmInfo action
    private boolean isLinuxVm() {
        // A missing vmInfo or a non-LINUX osType both count as not Linux.
        if ((vmInfo != null) && (VmInfo.OSType.LINUX.equals(vmInfo.osType))) {
            return true;
        }
        return false;
    }

    private ActionLink createActionLinkForPowerOnVM() {
        final PowerOnVmAction powerOnAction
                = new PowerOnVmAction(this, providerConnection, powerSpec, cloneIndex, false);
        return new ActionLink(powerOnAction, null, null, null);
    }

    /**
     * The order is the execution order. Shutdown and the AD step rely on the GetVmInfo post-action
     * having filled vmInfo. The revert runs only after the wait confirms power-off.
     */
    public List<ActionLink> build() throws CPException {
        List<ActionLink> links = new ArrayList<>();
        // create link for getVmInfo
        links.add(createActionLinkToGetVMInfo());
        // create link for shutdown of the VM
        links.add(createActionLinkForShutdownVM());
        // create a link for waitForShutdownOfVM until its powered off
        links.add(createActionLinkToWaitForShutdownVM());
        // Add link for revertToSnapshot
        links.add(createActionLinkForRevertSnapshot());
        // Add link for resetting AD Acct
        links.add(createActionLinkForResetAdAccount());
        // add link for powering on the VM
        links.add(createActionLinkForPowerOnVM());
        return links;
    }

    @Override
    public ProgressReportHandler.CloneStatus getProgressState() {
        return cloneProgressState;
    }

    @Override
    public CloneProgress.CloneContext getCloneContext() {
        // A fresh wrapper is returned on each call, but it holds the shared refreshCloneCxt. Its
        // adContext stays null until the AD reset post-action has run.
        CloneProgress.CloneContext cloneContext = new CloneProgress.CloneContext();
        cloneContext.refreshCloneContext = refreshCloneCxt;
        return cloneContext;
    }

}

/*
 * Assembles the ordered chain of actions that creates one clone VM: an optional AD account step,
 * clone creation, a VM info fetch, an optional vTPM update, power-on and an optional second info
 * fetch. Later steps read state that earlier steps leave in fields through pre and post callbacks.
 * The AD step leaves the password and preferred DC, creation leaves cloneMOID, and the info fetch
 * leaves cloneVmInfo, which power-on consumes. Progress moves from QUEUED to RUNNING after
 * creation and to CUSTOMIZING once a MAC address is seen. getCloneContext exposes the provisioning
 * context gathered along the way.
 */
package com.solbevo.daas.cloneprep.task;

import com.solbevo.daas.cloneprep.action.AddToAdDomainAction;
import com.solbevo.daas.cloneprep.action.ResetAdDomainAction;
import com.solbevo.daas.cloneprep.action.cpe.CreateCloneAction;
import com.solbevo.daas.cloneprep.action.cpe.GetVmInfoAction;
import com.solbevo.daas.cloneprep.action.cpe.PowerOnVmAction;
import com.solbevo.daas.cloneprep.action.cpe.UpdateVtpmAction;
import com.solbevo.daas.cloneprep.ad.AdOperation;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.callbacks.PostActionExecute;
import com.solbevo.daas.cloneprep.common.callbacks.PreActionExecute;
import com.solbevo.daas.cloneprep.common.progress.ProgressReportHandler.CloneStatus;
import com.solbevo.daas.cloneprep.common.util.CpeUtil;
import com.solbevo.daas.cloneprep.common.util.InputSpecUtil;
import com.solbevo.daas.cloneprep.common.util.Util;
import com.solbevo.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.solbevo.daas.cloneprep.dataobject.TaskStateDo;
import com.solbevo.daas.cloneprep.model.cpe.ClonePowerSpec;
import com.solbevo.daas.cloneprep.model.cpe.ProviderResourceIdType;
import com.solbevo.daas.cloneprep.model.cpe.VmInfo;
import com.solbevo.daas.cloneprep.model.cpe.VmInfoSpec;
import com.solbevo.daas.cloneprep.providersubsystem.IProviderCapabilities;
import com.solbevo.daas.cloneprep.providersubsystem.IProviderConnection;
import com.solbevo.daas.cloneprep.providersubsystem.ProviderException;
import com.solbevo.daas.cloneprep.request.Request;
import com.solbevo.daas.cloneprep.service.CloneProgress.CloneContext;
import com.solbevo.daas.cloneprep.service.CloneProgress.CloneContext.AdContext;
import com.solbevo.daas.cloneprep.service.CloneProgress.CloneContext.Network;
import com.solbevo.daas.cloneprep.service.CloneProgress.CloneContext.ProvisionCloneContext;
import com.solbevo.daas.cloneprep.service.CloneProvisioningSpec;
import com.solbevo.daas.cloneprep.service.SingleCloneCreationSpec;
import com.solbevo.daas.cloneprep.workflowengine.ActionLink;
import com.solbevo.daas.cloneprep.workflowengine.LockManager;
import com.solbevo.daas.cloneprep.workflowengine.LockManager.InterTaskLock;
import com.solbevo.daas.cloneprep.workflowengine.SingleCloneTask;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class CreateSingleCloneTask extends SingleCloneTask {

    private static final CPLogger logger = new CPLogger(CreateSingleCloneTask.class);

    private final IProviderConnection providerConnection;
    private final IProviderCapabilities capabilities;
    private final CloneProvisioningSpec provSpec;
    private final SingleCloneCreationSpec singleCloneCreationSpec;
    private final boolean useClonePrep;

    private CloneStatus cloneProgressState;
    private final ProvisionCloneContext provisionCloneCxt;
    private final boolean isLinuxOs;
    private String machinePassword;
    private String preferredDcName;
    private final VmInfoSpec vmInfoSpec;
    private final ClonePowerSpec clonePowerSpec;
    private VmInfo cloneVmInfo;
    private String cloneMOID;
    private final ProviderResourceIdType providerResourceIdType;

    public CreateSingleCloneTask(
        Request request,
        IProviderConnection providerConnection,
        CloneProvisioningSpec provSpec,
        SingleCloneCreationSpec singleCloneCreationSpec)
        throws CPException {
        // The clone UUID passed to the base class is what the per-clone lock below is keyed on as
        // cloneUuid.
        super(request, singleCloneCreationSpec.cloneUUID);

        this.providerConnection = providerConnection;
        this.provSpec = provSpec;
        capabilities = providerConnection.getHypervisorCapabilities();
        // Overwrites the container name on the shared provSpec template, so any other task using
        // the same provSpec sees this value too.
        this.provSpec.templateSpec.vmContainerName = "PoolVMs";
        this.singleCloneCreationSpec = singleCloneCreationSpec;
        cloneProgressState = CloneStatus.QUEUED;
        provisionCloneCxt = new ProvisionCloneContext();
        // Decides which chain build() produces and whether an AdContext is later added to the
        // provisioning context.
        useClonePrep = InputSpecUtil.isClonePrepCustomization(provSpec.guestCustSpec);
        // Fixed to false here, so every generated computer-account password uses the non-Linux
        // mode.
        isLinuxOs = false;
        providerResourceIdType = capabilities.getProviderResourceIdType();
        // These specs and capabilities must be assigned before build() runs, because the action
        // constructors invoked from build() take them as arguments.
        vmInfoSpec = CpeUtil.buildVmInfoSpec(provSpec.templateSpec, provSpec.workloadContainerSpec, singleCloneCreationSpec);
        clonePowerSpec = CpeUtil.buildClonePowerSpec(provSpec.templateSpec, provSpec.workloadContainerSpec, singleCloneCreationSpec);

        addActionLinks(build());

        // Locks CPE operations for this one clone across tasks.
        InterTaskLock lock = LockManager.createSingleCloneCpeOperationLock(cloneUuid, getClass());
        setCpeInterTaskLock(lock);

        TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
        // Shares are counted only after build() has added the actions.
        taskDo.setTotalShares(Util.getTotalShares(getActions()));
        setTaskState(taskDo);
    }

    private ActionLink createActionLinkForAddAdAcct() {
        // The account description embeds the clone name so the AD entry can be matched to its VM.
        final String machineDescription = "Account created for Horizon Clone VM. " +
            "Can be deleted if VM " + singleCloneCreationSpec.cloneName + " does not exist on the capacity provider";
        // The password is generated when the action executes rather than at construction, and is
        // kept in a field so buildProvisionCloneCxt can later copy it into the AdContext.
        PreActionExecute preAction = () -> {
            machinePassword =
                AdOperation.generateComputerAccountDomainPassword(isLinuxOs);
            return new AddToAdDomainAction.ExecuteParam(machinePassword);
        };

        AddToAdDomainAction createAdAcctAction =
            new AddToAdDomainAction(
                this,
                provSpec.adConnSpec,
                provSpec.adConnSpec.containerPath,
                singleCloneCreationSpec.guestComputerName,
                machineDescription);

        // Captures the domain controller that handled the account, which later goes into the
        // AdContext as preferredDcName.
        PostActionExecute postAction =
            inheritAction -> preferredDcName = createAdAcctAction.getConnectedAdController();

        ActionLink createAdAcctLink = new ActionLink(createAdAcctAction, preAction, postAction, null);
        return createAdAcctLink;
    }

    private ActionLink createActionLinkToResetComputerAccount() {
        // Mirrors the create path: a fresh password is generated at execution time and stored for
        // the AdContext, but the existing account is reset instead of created, and no description
        // is supplied.
        PreActionExecute preAction = () -> {
            machinePassword =
                AdOperation.generateComputerAccountDomainPassword(isLinuxOs);
            return new ResetAdDomainAction.ExecuteParam(machinePassword);
        };

        ResetAdDomainAction resetAdDomainAction =
            new ResetAdDomainAction(
                this,
                provSpec.adConnSpec,
                provSpec.adConnSpec.containerPath,
                singleCloneCreationSpec.guestComputerName);

        PostActionExecute postAction =
            inheritAction -> preferredDcName = resetAdDomainAction.getConnectedAdController();

        ActionLink resetComputerPasswordLink = new ActionLink(resetAdDomainAction, preAction, postAction, null);
        return resetComputerPasswordLink;
    }

    private ActionLink constructActionLinkToCreateClone() {
        CreateCloneAction createCloneAction =
            new CreateCloneAction(this, providerConnection, provSpec, singleCloneCreationSpec);

        // The clone id is kept only for MOID-type providers; later pre-actions pass it on, and for
        // other id types they pass no parameter at all.
        PostActionExecute postAction = (inheritAction) -> {
            if (ProviderResourceIdType.MOID.equals(providerResourceIdType)) {
                cloneMOID = createCloneAction.getCloneId();
            }
            // Creation succeeding is what moves progress from QUEUED to RUNNING.
            cloneProgressState = CloneStatus.RUNNING;
        };
        return new ActionLink(createCloneAction, null, postAction, null);
    }

    private ActionLink createActionLinkToGetCloneInfo(boolean isVmPoweredOn) {
        // For non-MOID providers no parameter is returned, leaving the action with only the
        // vmInfoSpec it was constructed with.
        PreActionExecute preAction = () -> {
            if (ProviderResourceIdType.MOID.equals(providerResourceIdType)) {
                return new GetVmInfoAction.ExecuteParam(cloneMOID);
            }
            return null;
        };
        GetVmInfoAction getVmInfoAction =
            new GetVmInfoAction(this, providerConnection, vmInfoSpec, 0);

        PostActionExecute postAction = inheritAction -> {
            // cloneVmInfo is overwritten on each fetch, so after a post-power-on fetch it holds
            // the refreshed information.
            cloneVmInfo = getVmInfoAction.getVmInfo();
            if (!isVmPoweredOn) { // build only basic ProvisionCloneCxt
                buildProvisionCloneCxt(cloneVmInfo);
            } else { // update network info
                buildProvisionCloneNetworkCxt(cloneVmInfo);
            }
            // The state is set on exactly one fetch: if the provider assigns a MAC before
            // power-on, the first fetch (false) sets it and no second fetch is built. Otherwise
            // the first fetch skips it and the post-power-on fetch (true) sets it.
            // setCustomizingState throws if no MAC is found, which fails this post-action.
            if (!capabilities.isMacAssignedAfterPowerOn() || isVmPoweredOn) {
                // VMs which needs power on to get MAC. So CustomizationAgent inside VMs
                // cannot advertised before VM Power on. So add below state if vm needs power-on.
                setCustomizingState();
            }
        };
        return new ActionLink(getVmInfoAction, preAction, postAction, null);
    }

    private ActionLink constructActionLinkToUpdateVtpm() {
        // Same id hand-off as the info fetch: only MOID providers receive the cloneMOID recorded
        // at creation.
        PreActionExecute preAction = () -> {
            if (ProviderResourceIdType.MOID.equals(providerResourceIdType)) {
                return new UpdateVtpmAction.ExecuteParam(cloneMOID);
            }
            return null;
        };
        UpdateVtpmAction updateVtpmAction =
            new UpdateVtpmAction(this, providerConnection, vmInfoSpec, 0, provSpec.enableVtpm);
        return new ActionLink(updateVtpmAction, preAction, null, null);
    }

    private ActionLink constructActionLinkToPowerOnVm() {
        // The lambda reads cloneVmInfo at execution time, so it depends on the earlier info fetch
        // having run, which the order in build() guarantees.
        PreActionExecute preAction =
            () -> new PowerOnVmAction.ExecuteParam(cloneVmInfo);

        PowerOnVmAction powerOnVmAction =
            new PowerOnVmAction(this, providerConnection, clonePowerSpec, 0, false);
        return new ActionLink(powerOnVmAction, preAction, null, null);
    }

    /**
     * A null vmInfo only logs and leaves the context without moid, networks or AD data.
     */
    private void buildProvisionCloneCxt(VmInfo vmInfo){
        if (vmInfo == null) {
            logger.error("Clone {} VmInfo is null. Failed to build VM provisioning context", singleCloneCreationSpec.cloneName);
            return;
        }
        provisionCloneCxt.moid = vmInfo.moid;
        buildProvisionCloneNetworkCxt(vmInfo);
        // AD data is added only for ClonePrep, since only that chain runs the AD step that sets
        // machinePassword and preferredDcName.
        if (useClonePrep) {
            AdContext adContext = new AdContext();
            adContext.preferredDcName = this.preferredDcName;
            adContext.machinePassword = this.machinePassword;
            provisionCloneCxt.adContext = adContext;
            logger.debug("Adding preferredDc:{} to {} CloneContext", adContext.preferredDcName, singleCloneCreationSpec.cloneName);
        }
    }

    /**
     * Builds a new array with one Network per VM network in the same order, e.g. two NICs give two
     * entries, and replaces the previous array wholesale. If vminfo or its networks are null, the
     * earlier array is kept.
     */
    private void buildProvisionCloneNetworkCxt(VmInfo vminfo){
        if (vminfo == null) {
            logger.error("Clone {} VmInfo is null. Failed to build VM network provisioning context", singleCloneCreationSpec.cloneName);
            return;
        }
        if (vminfo.networks == null) {
            logger.error("Clone {} networks info is null. Failed to set network info in provision context", singleCloneCreationSpec.cloneName);
            return;
        }
        Network[] cxtNetworks = new Network[vminfo.networks.size()];
        for (int i = 0; i < vminfo.networks.size(); i++) {
            cxtNetworks[i] = new Network();
            cxtNetworks[i].name = vminfo.networks.get(i).name;
            cxtNetworks[i].nwMoid = vminfo.networks.get(i).moid;
            cxtNetworks[i].mac = vminfo.networks.get(i).mac;
            logger.debug("Adding network (name:{}, moid:{}, mac:{}) to {} CloneContext",
                cxtNetworks[i].name,
                cxtNetworks[i].nwMoid,
                cxtNetworks[i].mac,
                singleCloneCreationSpec.cloneName);
        }
        provisionCloneCxt.networks = cxtNetworks;
    }

    // Indicates that CloneVM is in customization phase within guest OS
    private void setCustomizingState() throws ProviderException {
        // One non-empty MAC on any network is enough. For example, networks whose first MAC is
        // empty and whose second is set still pass, while a null networks array counts as no MAC.
        boolean isMacAssigned = false;
        Network[] networks = provisionCloneCxt.networks;
        if (networks != null) {
            for (Network network : networks) {
                if (network.mac != null && !network.mac.isEmpty()) {
                    isMacAssigned = true;
                    break;
                }
            }
        }
        if (!isMacAssigned) {
            String errorMsg = String.format("Clone VM %s does not have a MAC address assigned. "
                + "Cannot advance to CUSTOMIZING state", singleCloneCreationSpec.cloneName);
            logger.error(errorMsg);
            // The exception carries the provider type of this connection, and progress stays at
            // its previous value.
            throw new ProviderException(providerConnection.getProviderConnectionSpec().providerType, errorMsg);
        }
        cloneProgressState = CloneStatus.CUSTOMIZING;
        logger.debug("Advancing {} CloneStatus to CUSTOMIZING", singleCloneCreationSpec.cloneName);
    }

    public List<ActionLink> build() throws CPException {
        // ClonePrep customization adds AD account handling in front of the chain; SysPrep omits
        // it.
        if (useClonePrep) {
            return buildClonePrep();
        }
        return buildSysPrep();
    }

    public List<ActionLink> buildClonePrep() {
        List<ActionLink> actionLinks = new ArrayList<>();
        logger.info("Preparing Clone VM {} for ClonePrep customization", singleCloneCreationSpec.cloneName);

        // If the AD account is reused, reset it instead of creating a new one.
        if (provSpec.reuseAdAccount) {
            actionLinks.add(createActionLinkToResetComputerAccount());
        } else {
            actionLinks.add(createActionLinkForAddAdAcct());
        }

        actionLinks.add(constructActionLinkToCreateClone());
        actionLinks.add(createActionLinkToGetCloneInfo(false));

        // The vTPM update is placed after the info fetch and before power-on, and is skipped
        // entirely when the provider disables vTPM management.
        if (!capabilities.isVtpmMgmtDisabled()) {
            actionLinks.add(constructActionLinkToUpdateVtpm());
        }

        actionLinks.add(constructActionLinkToPowerOnVm());
        // A second fetch is added only when MACs appear after power-on, so the networks and
        // CUSTOMIZING state can be set then.
        if (capabilities.isMacAssignedAfterPowerOn()) {
            actionLinks.add(createActionLinkToGetCloneInfo(true));
        }
        return actionLinks;
    }

    public List<ActionLink> buildSysPrep() {
        List<ActionLink> actionLinks = new ArrayList<>();

        logger.info("Preparing Clone VM {} for SysPrep customization", singleCloneCreationSpec.cloneName);

        // The same sequence as ClonePrep without the AD step; useClonePrep is false here, so no
        // AdContext is ever attached.
        actionLinks.add(constructActionLinkToCreateClone());
        actionLinks.add(createActionLinkToGetCloneInfo(false));

        if (!capabilities.isVtpmMgmtDisabled()) {
            actionLinks.add(constructActionLinkToUpdateVtpm());
        }

        actionLinks.add(constructActionLinkToPowerOnVm());
        if (capabilities.isMacAssignedAfterPowerOn()) {
            actionLinks.add(createActionLinkToGetCloneInfo(true));
        }

        return actionLinks;
    }

    @Override
    public CloneStatus getProgressState() {
        return cloneProgressState;
    }

    @Override
    public CloneContext getCloneContext() {
        // A new wrapper is made on each call, but it references the same provisionCloneCxt object,
        // so it reflects updates made by later actions.
        CloneContext cloneContext = new CloneContext();
        cloneContext.provisionCloneCxt = provisionCloneCxt;
        return cloneContext;
    }
}

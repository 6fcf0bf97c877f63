/*
 * Prepares an internal template VM for a clone pool as a single ordered workflow. Depending on the
 * spec, it creates or resets an AD computer account, then creates VM containers, clones the VM and
 * reads its info. It may then remove vTPM, powers the VM on, waits for it to shut down, and
 * finally creates a template or a snapshot from it. The constructor builds the action chain once,
 * and actions pass results forward through instance fields: post-callbacks set machinePassword,
 * preferredDcName, itVmMOID, itVmInfo and templateMOID, and later pre-callbacks read them.
 * Progress is reported through resourceContext and resourceProgressState, which move from QUEUED
 * to RUNNING to CUSTOMIZING.
 */
package com.solbevo.daas.cloneprep.task;

import com.solbevo.daas.cloneprep.action.AddToAdDomainAction;
import com.solbevo.daas.cloneprep.action.ResetAdDomainAction;
import com.solbevo.daas.cloneprep.action.cpe.CreateCloneAction;
import com.solbevo.daas.cloneprep.action.cpe.CreateSnapshotAction;
import com.solbevo.daas.cloneprep.action.cpe.CreateTemplateAction;
import com.solbevo.daas.cloneprep.action.cpe.CreateVmContainerAction;
import com.solbevo.daas.cloneprep.action.cpe.GetVmInfoAction;
import com.solbevo.daas.cloneprep.action.cpe.PowerOnVmAction;
import com.solbevo.daas.cloneprep.action.cpe.UpdateVtpmAction;
import com.solbevo.daas.cloneprep.action.cpe.WaitForShutdownVmAction;
import com.solbevo.daas.cloneprep.ad.AdOperation;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.callbacks.PostActionExecute;
import com.solbevo.daas.cloneprep.common.callbacks.PreActionExecute;
import com.solbevo.daas.cloneprep.common.progress.PrimeResourceProgressUpdateable;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.common.util.CpeUtil;
import com.solbevo.daas.cloneprep.common.util.InputSpecUtil;
import com.solbevo.daas.cloneprep.common.util.Util;
import com.solbevo.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.solbevo.daas.cloneprep.dataobject.TaskStateDo;
import com.solbevo.daas.cloneprep.model.cpe.ClonePowerSpec;
import com.solbevo.daas.cloneprep.model.cpe.ImageType;
import com.solbevo.daas.cloneprep.model.cpe.ProviderResourceIdType;
import com.solbevo.daas.cloneprep.model.cpe.TemplateVmSpec;
import com.solbevo.daas.cloneprep.model.cpe.VmInfo;
import com.solbevo.daas.cloneprep.model.cpe.VmInfoSpec;
import com.solbevo.daas.cloneprep.providersubsystem.IProviderCapabilities;
import com.solbevo.daas.cloneprep.providersubsystem.IProviderConnection;
import com.solbevo.daas.cloneprep.providersubsystem.ProviderConnectionFactory;
import com.solbevo.daas.cloneprep.providersubsystem.ProviderException;
import com.solbevo.daas.cloneprep.request.Request;
import com.solbevo.daas.cloneprep.service.CloneDiskType;
import com.solbevo.daas.cloneprep.service.CloneProvisioningSpec;
import com.solbevo.daas.cloneprep.service.PrimeResourcesProgress;
import com.solbevo.daas.cloneprep.service.ResourcePrimingSpec;
import com.solbevo.daas.cloneprep.service.TemplateSpec;
import com.solbevo.daas.cloneprep.workflowengine.Action;
import com.solbevo.daas.cloneprep.workflowengine.ActionLink;
import com.solbevo.daas.cloneprep.workflowengine.LockManager;
import com.solbevo.daas.cloneprep.workflowengine.ProgressRegisterableTask;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Reports priming progress by handing out the live resourceContext and resourceProgressState,
 * which the action callbacks below keep updating while the task runs.
 */
public class PrimeResourcesTask extends ProgressRegisterableTask implements PrimeResourceProgressUpdateable {

    private final static CPLogger logger = new CPLogger(PrimeResourcesTask.class);
    final IProviderConnection providerConnection;
    private final ResourcePrimingSpec primeSpec;
    private final PrimeResourcesProgress.ResourceContext resourceContext;
    /**
     * Mutable because post-callbacks advance it during execution, first to RUNNING and then to
     * CUSTOMIZING.
     */
    private PrimeResourcesProgress.ResourceProgressState resourceProgressState;
    private final IProviderCapabilities capabilities;
    private final boolean useClonePrep;
    private final String itMachineName;
    /**
     * Stays null unless ClonePrep customization is used; only the AD actions and the ClonePrep
     * branch of the resource context read it.
     */
    private String itComputerName;
    /**
     * Filled by each get-info post-callback and read later, at execution time, by the power-on,
     * snapshot and template pre-callbacks.
     */
    private VmInfo itVmInfo;
    /**
     * Fixed to false here and passed to computer-account password generation.
     */
    private final boolean isLinuxOs;
    /**
     * Generated inside the AD pre-callback, not in the constructor, so each execution gets a fresh
     * password; it is later copied into the resource context.
     */
    private String machinePassword;
    private String preferredDcName;
    private final TemplateSpec.VmContainerType vmContainerType;
    private final ProviderResourceIdType providerResourceIdType;
    /**
     * Set only for providers that identify resources by MOID; otherwise it stays null and the
     * MOID-based pre-callbacks return null parameters.
     */
    private String itVmMOID;
    private final TemplateSpec itTemplateSpec;
    private final VmInfoSpec itVmInfoSpec;
    private String templateMOID;

    public PrimeResourcesTask(Request request, ResourcePrimingSpec primeSpec) throws CPException {
        super(request);
        this.primeSpec = primeSpec;
        this.providerConnection = ProviderConnectionFactory.getInstance().getProviderConnection(primeSpec.providerConnSpec);
        Assert.notNull(providerConnection, "providerConnection is null");
        this.resourceContext = new PrimeResourcesProgress.ResourceContext();
        this.resourceProgressState = PrimeResourcesProgress.ResourceProgressState.QUEUED;
        this.capabilities = providerConnection.getHypervisorCapabilities();
        // A caller-supplied name wins; otherwise a generated internal template name is used.
        if (primeSpec.itMachineName != null) {
            this.itMachineName = primeSpec.itMachineName;
        } else {
            this.itMachineName = Util.generateInternalTemplateName();
        }
        this.useClonePrep = InputSpecUtil.isClonePrepCustomization(primeSpec.guestCustSpec);
        // The computer account name is needed only for ClonePrep; with other customization
        // itComputerName stays null.
        if (useClonePrep) {
            if (primeSpec.itComputerName != null) {
                this.itComputerName = primeSpec.itComputerName;
            } else {
                this.itComputerName = CpeUtil.generateComputerAccountName(primeSpec.templateSpec.name);
            }
        }
        this.isLinuxOs = false;
        vmContainerType = capabilities.getSupportedVmContainerType();
        // Writes the provider's container type back into the caller's template spec, so the spec
        // copies derived from it below carry that type.
        this.primeSpec.templateSpec.vmContainerType = vmContainerType;
        providerResourceIdType = capabilities.getProviderResourceIdType();
        this.itTemplateSpec = CpeUtil.getTemplateSpecForVmContainer(primeSpec.templateSpec, "InternalVMs");
        this.itVmInfoSpec = CpeUtil.buildVmInfoSpec(itTemplateSpec, primeSpec.workloadContainerSpec, primeSpec.itMachineUUID, itMachineName, primeSpec.itMachineMOID);
        // Must come after every field the link builders read (capabilities, vmContainerType,
        // useClonePrep, itTemplateSpec, itVmInfoSpec) has been assigned, because build() captures
        // them while creating actions.
        List<ActionLink> flow = build();
        addActionLinks(flow);
        // The inter-task lock is keyed on the internal machine UUID and this task's class.
        LockManager.InterTaskLock lock = LockManager.createInternalTemplateCpeOperationLock(primeSpec.itMachineUUID, this.getClass());
        setCpeInterTaskLock(lock);
        TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
        // Total shares are summed over the actions just added, so this must follow addActionLinks.
        taskDo.setTotalShares(Util.getTotalShares(getActions()));
        setTaskState(taskDo);
    }

    /**
     * Links an action that creates a new AD computer account for the internal template VM. The
     * pre-callback generates the account password when the action runs and passes it in. The
     * post-callback records which domain controller the action connected to, for
     * buildItResourceContext to report later.
     */
    private ActionLink createActionLinkForAddAdAcct() {
        String machineDescription = "Horizon Internal Template account. Can be deleted if VM " + itMachineName + " does not exist on the capacity provider";

        PreActionExecute preAction = () -> {
            machinePassword = AdOperation.generateComputerAccountDomainPassword(isLinuxOs);
            return new AddToAdDomainAction.ExecuteParam(machinePassword);
        };

        AddToAdDomainAction createAdAcctAction = new AddToAdDomainAction(this, primeSpec.adConnSpec, primeSpec.adConnSpec.containerPath, itComputerName, machineDescription);
        PostActionExecute postAction = (inheritAction) -> {
            preferredDcName = createAdAcctAction.getConnectedAdController();
        };

        ActionLink actionLink = new ActionLink(createAdAcctAction, preAction, postAction, null);
        return actionLink;
    }

    /**
     * Used instead of account creation when the computer account was pre-created. It resets that
     * account with a freshly generated password and records the connected domain controller, in
     * the same way as the create path.
     */
    private ActionLink createActionLinkToResetComputerAccount() {
        PreActionExecute preAction = () -> {
            machinePassword = AdOperation.generateComputerAccountDomainPassword(isLinuxOs);
            return new ResetAdDomainAction.ExecuteParam(machinePassword);
        };

        ResetAdDomainAction resetAdDomainAction = new ResetAdDomainAction(this, primeSpec.adConnSpec,  primeSpec.adConnSpec.containerPath, itComputerName);
        PostActionExecute postAction = (inheritAction) -> {
            preferredDcName = resetAdDomainAction.getConnectedAdController();
        };
        ActionLink actionLink = new ActionLink(resetAdDomainAction, preAction, postAction, null);
        return actionLink;
    }

    private ActionLink createActionLinkToCreateInternalVmContainer() {
        CreateVmContainerAction createInternalVmContainerAction = new CreateVmContainerAction(this, providerConnection, itTemplateSpec);

        PostActionExecute postAction = (inheritAction) -> {
            // Priming is considered running once the internal VM container exists
            resourceProgressState = PrimeResourcesProgress.ResourceProgressState.RUNNING;
        };

        ActionLink actionLink = new ActionLink(createInternalVmContainerAction, null, postAction, null);
        return actionLink;
    }

    /**
     * The pool container uses the same template spec with "PoolVMs" in place of "InternalVMs"; it
     * has no callbacks, so it changes no task state.
     */
    private ActionLink createActionLinkToCreatePoolVmContainer() {
        TemplateSpec templateSpec = CpeUtil.getTemplateSpecForVmContainer(primeSpec.templateSpec, "PoolVMs");
        CreateVmContainerAction createPoolVmContainerAction= new CreateVmContainerAction(this, providerConnection, templateSpec);

        ActionLink actionLink = new ActionLink(createPoolVmContainerAction, null, null, null);
        return actionLink;
    }

    /**
     * Clones the internal template VM from the first single-clone spec built for itMachineName,
     * using the disk type chosen below and the provider's golden image type. The post-callback
     * keeps the clone id as itVmMOID only for MOID-based providers.
     */
    private ActionLink createActionLinkToCreateInternalTemplate() throws CPException {
        CloneProvisioningSpec provSpec =  CpeUtil.buildCloneProvisioningSpec(primeSpec, itMachineName);
        provSpec.cloneDiskType = determineItVmDiskType();
        ImageType imageType = capabilities.getSupportedGoldenImageType();
        CreateCloneAction createCloneAction = new CreateCloneAction(this, providerConnection, provSpec, provSpec.singleCloneSpecs[0], imageType);

        PostActionExecute postAction = (inheritAction) -> {
            if (ProviderResourceIdType.MOID.equals(providerResourceIdType) ) {
                itVmMOID = createCloneAction.getCloneId();
            }
        };

        ActionLink actionLink = new ActionLink(createCloneAction, null, postAction, null);
        return actionLink;
    }

    /**
     * Chooses FULL_DISK if the provider lists it, otherwise LINKED_DISK, otherwise FULL_DISK
     * again. If the capability query throws, it also falls back to FULL_DISK. For example,
     * [LINKED_DISK, FULL_DISK] gives FULL_DISK, [LINKED_DISK] gives LINKED_DISK, and an empty list
     * logs a warning and gives FULL_DISK.
     */
    private CloneDiskType determineItVmDiskType() {
        List<CloneDiskType> cloneDiskTypes;
        try{
            cloneDiskTypes = capabilities.getSupportedCloneDiskTypes();
        } catch (ProviderException e) {
            logger.warn("Failed to get supported clone disk types from provider. Defaulting to FULL_DISK for IT VM creation", e);
            return CloneDiskType.FULL_DISK;
        }
        // Prefer FULL_DISK for IT VM creation
        if (cloneDiskTypes.contains(CloneDiskType.FULL_DISK)) {
            logger.debug("Using FULL_DISK for IT VM creation");
            return CloneDiskType.FULL_DISK;
        }

        // Fall back to LINKED_DISK when FULL_DISK isn't supported
        if (cloneDiskTypes.contains(CloneDiskType.LINKED_DISK)) {
            logger.debug("Using LINKED_DISK for IT VM creation");
            return CloneDiskType.LINKED_DISK;
        }

        logger.warn("Failed to evaluate clone disk types ({}) supported by provider. Defaulting to FULL_DISK for IT VM creation", cloneDiskTypes);
        return CloneDiskType.FULL_DISK;
    }

    /**
     * Builds one of the two VM info reads: with false it runs right after cloning and fills the
     * full resource context; with true it runs after power-on and refreshes only the network
     * entries. The pre-callback passes itVmMOID for MOID providers and null otherwise.
     */
    private ActionLink createActionLinkToGetInternalTemplateInfo(boolean isVmPoweredOn) {
        PreActionExecute preAction = () -> {
            if (ProviderResourceIdType.MOID.equals(providerResourceIdType)) {
                return new GetVmInfoAction.ExecuteParam(itVmMOID);
            }
            return null;
        };

        GetVmInfoAction getVmInfoAction = new GetVmInfoAction(this, providerConnection, itVmInfoSpec, 0);
        PostActionExecute postAction = new PostActionExecute() {
            @Override
            public void invoke(Action inheritAction) throws ProviderException {
                itVmInfo = getVmInfoAction.getVmInfo();
                if (!isVmPoweredOn) {
                    buildItResourceContext(itVmInfo);
                } else {
                    buildItNetworkResourceContext(itVmInfo);
                }
                // CUSTOMIZING is entered on the first read when MACs exist before power-on, or
                // else on the second read. For example, if isMacAssignedAfterPowerOn is true, the
                // pre-power-on read skips this and the post-power-on read, which build() adds only
                // in that case, advances the state.
                if (!capabilities.isMacAssignedAfterPowerOn() || isVmPoweredOn) {
                    setCustomizingState();
                }
            }
        };
        ActionLink actionLink = new ActionLink(getVmInfoAction, preAction, postAction, null);
        return actionLink;
    }

    /**
     * Advances the state to CUSTOMIZING only if at least one context network has a non-empty MAC.
     * Otherwise it throws a ProviderException, which fails the get-info action. Null networks,
     * left when the network context could not be built, also throw.
     */
    private void setCustomizingState() throws ProviderException {
        boolean isMacAssigned = false;
        PrimeResourcesProgress.ResourceContext.Network[] networks = resourceContext.internalTemplateNetworks;
        if (networks != null) {
            for (PrimeResourcesProgress.ResourceContext.Network network : networks) {
                if (network.mac != null && !network.mac.isEmpty()) {
                    isMacAssigned = true;
                    break;
                }
            }
        }

        if (!isMacAssigned) {
            String errorMsg = String.format("IT VM %s does not have a MAC address assigned. Cannot advance to CUSTOMIZING state", itMachineName);
            logger.error(errorMsg);
            throw new ProviderException(this.providerConnection.getProviderConnectionSpec().providerType, errorMsg);
        }
        this.resourceProgressState =PrimeResourcesProgress.ResourceProgressState.CUSTOMIZING;
        logger.debug("Advancing {} ResourceProgressState to CUSTOMIZING", itMachineName);
    }

    /**
     * Removes vTPM from the cloned VM before power-on; build() adds this only when the provider
     * does not disable vTPM management.
     */
    private ActionLink constructActionLinkToRemoveVtpm() {
        PreActionExecute preAction = () -> {
            if (ProviderResourceIdType.MOID.equals(providerResourceIdType)) {
                return new UpdateVtpmAction.ExecuteParam(itVmMOID);
            }
            return null;
        };

        UpdateVtpmAction updateVtpmAction = new UpdateVtpmAction(this, providerConnection, itVmInfoSpec, 0, false);

        ActionLink actionLink = new ActionLink(updateVtpmAction, preAction, null, null);
        return actionLink;
    }

    private ActionLink createActionLinkToPowerOnInternalTemplate() {
        // itVmInfo is read when the action runs, so it holds the result of the pre-power-on info
        // read.
        PreActionExecute preAction = () -> {
            return new PowerOnVmAction.ExecuteParam(itVmInfo);
        };

        ClonePowerSpec itVmPowerSpec = CpeUtil.buildClonePowerSpec(itTemplateSpec, primeSpec.workloadContainerSpec,
                primeSpec.itMachineUUID, itMachineName, primeSpec.itMachineMOID);
        PowerOnVmAction powerOnVmAction = new PowerOnVmAction(this, providerConnection, itVmPowerSpec, 0, false);
        ActionLink actionLink = new ActionLink(powerOnVmAction, preAction, null, null);
        return actionLink;
    }

    /**
     * Records the VM's name and MOID, its networks and, for ClonePrep only, the computer name,
     * domain controller and password set by the earlier AD action. On null input it logs and
     * leaves the context unchanged, so a later setCustomizingState call finds no networks and
     * throws.
     */
    private void buildItResourceContext(VmInfo vmInfo) {
        if (vmInfo == null) {
            logger.error("IT {} VmInfo is null. Failed to build resource context for progress reporting", itMachineName);
            return;
        }

        resourceContext.internalTemplateName = vmInfo.name;
        resourceContext.internalTemplateMoid = vmInfo.moid;

        buildItNetworkResourceContext(vmInfo);
        // Machine account details are only set for ClonePrep customization
        if (useClonePrep) {
            resourceContext.internalTemplateComputerName = itComputerName;
            resourceContext.preferredDcName = preferredDcName;
            resourceContext.machinePassword = machinePassword;
            logger.debug("Adding preferredDc:{} to {} ResourceContext", resourceContext.preferredDcName, itMachineName);
        }
    }

    /**
     * Rebuilds the network array from scratch and replaces the old one, so the post-power-on read
     * overwrites earlier entries with any newly assigned MACs. A null network list logs and leaves
     * the previous array in place.
     */
    private void buildItNetworkResourceContext(VmInfo vmInfo) {
        if (vmInfo == null) {
            logger.error("IT {} VmInfo is null. Failed to build network resource context for progress reporting", itMachineName);
            return;
        }

        if (vmInfo.networks == null) {
            logger.error("IT {} network info is null. Failed to set network info in resource context", itMachineName);
            return;
        }
        PrimeResourcesProgress.ResourceContext.Network[] cxtNetworks = new PrimeResourcesProgress.ResourceContext.Network[vmInfo.networks.size()];

        for (int i=0; i<vmInfo.networks.size(); i++) {
            cxtNetworks[i] = new PrimeResourcesProgress.ResourceContext.Network();
            cxtNetworks[i].name = vmInfo.networks.get(i).name;
            cxtNetworks[i].moid = vmInfo.networks.get(i).moid;
            cxtNetworks[i].mac = vmInfo.networks.get(i).mac;
            logger.debug("Adding network (name:{}, moid:{}, mac:{}) to IT VM resource context: {}", cxtNetworks[i].name, cxtNetworks[i].moid, cxtNetworks[i].mac, itMachineName);
        }
        resourceContext.internalTemplateNetworks = cxtNetworks;
    }

    private ActionLink createActionLinkToWaitForShutdownInternalTemplate() {
        // The waits are in milliseconds: 30000 is 30 s, 15 * 60 * 1000 is 900000 ms (15 minutes),
        // and 15000 is 15 s.
        int DEFAULT_INITIAL_WAIT_TIME_IN_MILLI = 30000;
        int DEFAULT_WAIT_TIME_IN_MILLI = 15 * 60 * 1000;
        int DEFAULT_SLEEP_TIME_IN_MILLI = 15000;

        PreActionExecute preAction = () -> {
            if (ProviderResourceIdType.MOID.equals(providerResourceIdType)) {
                return new WaitForShutdownVmAction.ExecuteParam(itVmMOID);
            }
            return null;
        };

        WaitForShutdownVmAction waitForShutdownVmAction = new WaitForShutdownVmAction(this, providerConnection, itVmInfoSpec, 0, DEFAULT_INITIAL_WAIT_TIME_IN_MILLI, DEFAULT_WAIT_TIME_IN_MILLI, DEFAULT_SLEEP_TIME_IN_MILLI);
        ActionLink actionLink = new ActionLink(waitForShutdownVmAction, preAction, null, null);
        return actionLink;
    }

    /**
     * Snapshots the shut-down VM using a fresh VmInfoSpec built from the same inputs as
     * itVmInfoSpec and the itVmInfo captured by the last info read. build() adds this only when
     * the provider does not prime to a template.
     */
    private ActionLink createActionLinkToSnapshotInternalTemplate() {
        PreActionExecute preAction = () -> {
            return new CreateSnapshotAction.ExecuteParam(itVmInfo);
        };
        VmInfoSpec infoSpec = CpeUtil.buildVmInfoSpec(itTemplateSpec, primeSpec.workloadContainerSpec,
                primeSpec.itMachineUUID, itMachineName, primeSpec.itMachineMOID);

        CreateSnapshotAction createSnapshotAction = new CreateSnapshotAction(this, providerConnection, infoSpec, 0, "Horizon-base-snapshot");
        ActionLink actionLink = new ActionLink(createSnapshotAction, preAction, null, null);
        return actionLink;
    }

    /**
     * Creates a template from the internal VM, using the provider's template container type. When
     * the caller supplied no machine name, the template spec's name is set to the generated
     * itMachineName. For MOID providers, the post-callback replaces the VM MOID in the resource
     * context with the new template's id.
     */
    private ActionLink createActionLinkToCreateTemplate() throws CPException {
        TemplateSpec.VmContainerType vmContainerType = capabilities.getSupportedTemplateContainerType();
        TemplateVmSpec templateVmSpec = CpeUtil.buildTemplateVmSpecForItVm(primeSpec, vmContainerType, true);

        if (primeSpec.itMachineName == null) {
            templateVmSpec.singleTemplateVmSpecs[0].name = itMachineName;
        }

        PreActionExecute preAction = () -> {
            return new CreateTemplateAction.ExecuteParam(itVmInfo);
        };

        CreateTemplateAction createTemplateAction = new CreateTemplateAction(this, providerConnection, templateVmSpec);
        PostActionExecute postAction = (inheritAction) -> {
            if (ProviderResourceIdType.MOID.equals(providerResourceIdType)) {
                templateMOID = createTemplateAction.getTemplateId();
                resourceContext.internalTemplateMoid = templateMOID;
            }
        };

        ActionLink actionLink = new ActionLink(createTemplateAction, preAction, postAction, null);
        return actionLink;
    }

    /**
     * Returns links in execution order: an optional AD account step, containers unless the type is
     * NONE, then clone, info, optional vTPM removal, power-on, an optional second info read, wait
     * for shutdown, and template or snapshot. For example, ClonePrep with a pre-created account,
     * container type NONE, vTPM management enabled, MAC assigned after power-on and no
     * prime-to-template gives 8 links: reset, clone, info, vTPM, power-on, info, wait, snapshot.
     */
    public List<ActionLink> build() throws CPException {
        List <ActionLink> actionLinks = new ArrayList<>();
        logger.info("Preparing Internal Template VM {} for {} customization", itMachineName, useClonePrep ? "ClonePrep": "SysPrep");
        if (useClonePrep) {
            if (primeSpec.usePreCreatedItComputerAccount) {
                actionLinks.add(createActionLinkToResetComputerAccount());
            } else {
                actionLinks.add(createActionLinkForAddAdAcct());
            }
        }

        if (!TemplateSpec.VmContainerType.NONE.equals(vmContainerType)) {
            actionLinks.add(createActionLinkToCreateInternalVmContainer());
            actionLinks.add(createActionLinkToCreatePoolVmContainer());
        }

        actionLinks.add(createActionLinkToCreateInternalTemplate());
        actionLinks.add(createActionLinkToGetInternalTemplateInfo(false));

        if (!capabilities.isVtpmMgmtDisabled()) {
            actionLinks.add(constructActionLinkToRemoveVtpm());
        }

        actionLinks.add(createActionLinkToPowerOnInternalTemplate());

        if (capabilities.isMacAssignedAfterPowerOn()) {
            actionLinks.add(createActionLinkToGetInternalTemplateInfo(true));
        }

        actionLinks.add(createActionLinkToWaitForShutdownInternalTemplate());
        if (capabilities.isPrimeToTemplate()) {
            actionLinks.add(createActionLinkToCreateTemplate());
        } else {
            actionLinks.add(createActionLinkToSnapshotInternalTemplate());
        }

        return actionLinks;
    }

    /**
     * Returns the shared context object itself, so callers see the values the callbacks fill in as
     * the task runs.
     */
    @Override
    public PrimeResourcesProgress.ResourceContext getResourceContext() {
        return resourceContext;
    }

    @Override
    public PrimeResourcesProgress.ResourceProgressState getProgressState() {
        return resourceProgressState;
    }
}

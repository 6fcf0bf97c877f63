/*
 * Prepares an internal template VM by building a fixed chain of workflow actions. If clone-prep
 * customization is selected, the chain first creates or resets an AD computer account. It then
 * creates the internal and pool VM containers, clones the master VM, reads the clone's VM info,
 * updates its vTPM, powers it on, waits for it to shut down and takes a snapshot. The constructor
 * resolves names and the provider connection, builds the chain, then sets the inter-task lock and
 * the task state. Callbacks on the links share mutable fields: the AD step sets the password and
 * domain controller, and the info step sets the VM info. The progress state moves from QUEUED to
 * RUNNING to CUSTOMIZING, and the progress getters return the context and state that the callbacks
 * fill in.
 */
package com.solbevo.daas.cloneprep.task;

import com.solbevo.daas.cloneprep.action.AddToAdDomainAction;
import com.solbevo.daas.cloneprep.action.ResetAdDomainAction;
import com.solbevo.daas.cloneprep.action.cpe.CreateCloneAction;
import com.solbevo.daas.cloneprep.action.cpe.CreateSnapshotAction;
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
import com.solbevo.daas.cloneprep.model.cpe.VmInfo;
import com.solbevo.daas.cloneprep.model.cpe.VmInfoSpec;
import com.solbevo.daas.cloneprep.providersubsystem.IProviderConnection;
import com.solbevo.daas.cloneprep.providersubsystem.ProviderConnectionFactory;
import com.solbevo.daas.cloneprep.request.Request;
import com.solbevo.daas.cloneprep.service.CloneProvisioningSpec;
import com.solbevo.daas.cloneprep.service.PrimeResourcesProgress;
import com.solbevo.daas.cloneprep.service.ResourcePrimingSpec;
import com.solbevo.daas.cloneprep.service.SingleCloneCreationSpec;
import com.solbevo.daas.cloneprep.service.TemplateSpec;
import com.solbevo.daas.cloneprep.workflowengine.Action;
import com.solbevo.daas.cloneprep.workflowengine.ActionLink;
import com.solbevo.daas.cloneprep.workflowengine.LockManager;
import com.solbevo.daas.cloneprep.workflowengine.ProgressRegisterableTask;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Acts as a progress source: the two overridden getters return the fields that the action
 * callbacks change while the chain runs.
 */
public class PrepareInternalTemplateTask extends ProgressRegisterableTask implements PrimeResourceProgressUpdateable {
  private static final CPLogger logger = new CPLogger(PrepareInternalTemplateTask.class);
  /**
   * A single connection is shared by every provider-side action in the chain and by the capability
   * lookup made during construction.
   */
  final IProviderConnection providerConnection;
  private final ResourcePrimingSpec primeSpec;
  /**
   * One instance is created per task and filled in place by buildItResourceContext, so callers of
   * getResourceContext see later updates.
   */
  private final PrimeResourcesProgress.ResourceContext resourceContext;
  /**
   * Not final because the post-action callbacks reassign it during execution.
   */
  private PrimeResourcesProgress.ResourceProgressState resourceProgressState;
  private final boolean useClonePrep;
  /**
   * Used as the clone name, as the VM info name and as the power spec name, so all steps address
   * the same VM.
   */
  private final String itMachineName;
  // IT Computer Account Name. Should be null if not using clonePrep
  private String itComputerName;
  // Vm Info object for IT
  private VmInfo itVmInfo;
  /**
   * Passed to the password generator for both AD variants.
   */
  private final boolean isLinuxOs;

  /**
   * Set by whichever AD pre-action runs, and copied into the resource context only when clone-prep
   * is used.
   */
  private String machinePassword;
  private String preferredDcName;

  /**
   * Field assignment order matters here: build() is called near the end because its link factories
   * read itMachineName, itComputerName and useClonePrep.
   */
  public PrepareInternalTemplateTask(Request request, ResourcePrimingSpec primeSpec) throws CPException {
    super(request);
    Assert.notNull(primeSpec, "ResourcePrimingSpec is null");
    this.primeSpec = primeSpec;

    // The connection is looked up from the spec's provider connection spec and checked with
    // Assert.notNull before any action uses it.
    providerConnection = ProviderConnectionFactory.getInstance().getProviderConnection(primeSpec.providerConnSpec);
    Assert.notNull(providerConnection, "providerConnection is null");

    this.resourceContext = new PrimeResourcesProgress.ResourceContext();
    this.resourceProgressState = PrimeResourcesProgress.ResourceProgressState.QUEUED;

    if (primeSpec.itMachineName != null) {
      this.itMachineName = primeSpec.itMachineName;
    } else {
      // Generate the machine name if not provided by the user
      this.itMachineName = Util.generateInternalTemplateName();
    }
    // This flag decides whether an AD step is added to the chain and whether a computer name is
    // set; otherwise itComputerName stays null.
    this.useClonePrep =  InputSpecUtil.isClonePrepCustomization(primeSpec.guestCustSpec);
    if (useClonePrep) {
      // Generate the computer account name using the template name.
      // If the user provides the computerName, use it instead.
      if (primeSpec.itComputerName != null) {
        this.itComputerName = primeSpec.itComputerName;
      } else {
        // The fallback name is derived from the template spec name, not from itMachineName.
        this.itComputerName = CpeUtil.generateComputerAccountName(primeSpec.templateSpec.name);
      }
    }
    // Linux guests are not handled here; always false
    this.isLinuxOs = false;
    // Runs after all name fields are set, because the action constructors receive those values
    // when the chain is built.
    addActionLinks(build());

    // The lock is keyed by the internal template VM UUID together with this task class.
    LockManager.InterTaskLock lock = LockManager.createInternalTemplateCpeOperationLock(primeSpec.itMachineUUID,
            getClass());
    setCpeInterTaskLock(lock);
    TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), getClass().getSimpleName());
    // Must follow addActionLinks, since the share total is computed from the registered actions.
    taskDo.setTotalShares(Util.getTotalShares(getActions()));
    setTaskState(taskDo);
  }

  /**
   * Builds the link that creates a new AD computer account, with a description that names the VM
   * it belongs to.
   */
  private ActionLink createActionLinkForAddAdAcct() {
    String machineDescription = "Horizon Internal Template account. Can be deleted if VM " + this.itMachineName
            + " does not exist on the capacity provider";

    // The password is generated when the action executes, not when the chain is built, so each run
    // uses a fresh password.
    PreActionExecute preAction = () -> {
      // Generate a new password for the computer account
      machinePassword = AdOperation.generateComputerAccountDomainPassword(isLinuxOs);
      return new AddToAdDomainAction.ExecuteParam(machinePassword);
    };

    AddToAdDomainAction createAdAcctAction = new AddToAdDomainAction(this, primeSpec.adConnSpec,
            primeSpec.adConnSpec.containerPath, itComputerName, machineDescription);
    // The lambda captures the action so it can read the domain controller that served the request
    // after execution.
    PostActionExecute postAction = inheritAction -> preferredDcName = createAdAcctAction.getConnectedAdController();
    return new ActionLink(createAdAcctAction, preAction, postAction, null);
  }

  /**
   * Variant used when the spec asks for a pre-created computer account: it resets that account's
   * password instead of creating the account.
   */
  private ActionLink createActionLinkToResetComputerAccount() {
    PreActionExecute preAction = () -> {
      // Generate a new password for the existing computer account in AD
      machinePassword = AdOperation.generateComputerAccountDomainPassword(isLinuxOs);
      return new ResetAdDomainAction.ExecuteParam(machinePassword);
    };

    ResetAdDomainAction resetAdDomainAction = new ResetAdDomainAction(this, primeSpec.adConnSpec,
            primeSpec.adConnSpec.containerPath, itComputerName);
    PostActionExecute postAction = inheritAction -> preferredDcName = resetAdDomainAction.getConnectedAdController();
    return new ActionLink(resetAdDomainAction, preAction, postAction, null);
  }

  /**
   * The post-action switches progress from QUEUED to RUNNING after the internal container step.
   */
  private ActionLink createActionLinkToCreateInternalVmContainer() {
    TemplateSpec templateSpec = CpeUtil.getTemplateSpecForVmContainer(this.primeSpec.templateSpec,
            "InternalVMs");
    CreateVmContainerAction createInternalVmContainerAction = new CreateVmContainerAction(this, providerConnection,
            templateSpec);
    PostActionExecute postAction = inheritAction ->
            resourceProgressState = PrimeResourcesProgress.ResourceProgressState.RUNNING;
    return new ActionLink(createInternalVmContainerAction, null, postAction, null);
  }

  /**
   * Same container creation using the "PoolVMs" name, with no callbacks and no progress change.
   */
  private ActionLink createActionLinkToCreatePoolVmContainer() {
    TemplateSpec templateSpec = CpeUtil.getTemplateSpecForVmContainer(this.primeSpec.templateSpec,
            "PoolVMs");
    CreateVmContainerAction createPoolVmContainerAction = new CreateVmContainerAction(this, providerConnection,
            templateSpec);
    return new ActionLink(createPoolVmContainerAction, null, null, null);
  }

  /**
   * Builds a provisioning spec for exactly one clone, placed in the internal VM container and
   * named and identified by the IT machine values.
   */
  private CloneProvisioningSpec getProvSpecForInternalTemplate() {
    CloneProvisioningSpec provSpec = new CloneProvisioningSpec();
    provSpec.providerConnSpec = primeSpec.providerConnSpec;
    provSpec.masterVmSpec = primeSpec.masterVmSpec;
    provSpec.clusterSpec = primeSpec.clusterSpec;
    provSpec.templateSpec = CpeUtil.getTemplateSpecForVmContainer(this.primeSpec.templateSpec,
            "InternalVMs");
    provSpec.networkSpecs = primeSpec.networkSpecs;
    // Only use the compute override spec of the initial resource set
    provSpec.computeOrideSpec = primeSpec.computeOrideSpecs[0];
    provSpec.singleCloneSpecs = new SingleCloneCreationSpec[1];
    SingleCloneCreationSpec singleCloneSpec = new SingleCloneCreationSpec();
    singleCloneSpec.cloneName = itMachineName;
    singleCloneSpec.cloneUUID = primeSpec.itMachineUUID;
    provSpec.singleCloneSpecs[0] = singleCloneSpec;
    return provSpec;
  }

  private ActionLink createActionLinkToCreateInternalTemplate() throws CPException {
    CloneProvisioningSpec provSpec = getProvSpecForInternalTemplate();
    // The golden image type is read from the hypervisor capabilities at build time, which means
    // during the constructor.
    CreateCloneAction createCloneAction = new CreateCloneAction(this, providerConnection, provSpec,
            provSpec.singleCloneSpecs[0], providerConnection.getHypervisorCapabilities().getSupportedGoldenImageType());
    ActionLink actionLink = new ActionLink(createCloneAction, null, null, null);
    return actionLink;
  }

  /**
   * Single-element name and UUID arrays target only the internal template; the vTPM, shutdown-wait
   * and snapshot steps reuse this spec.
   */
  private VmInfoSpec getVMInfoSpecForInternalTemplate() {
    VmInfoSpec vmInfoSpec = new VmInfoSpec();
    vmInfoSpec.templateSpec = CpeUtil.getTemplateSpecForVmContainer(this.primeSpec.templateSpec,
            "InternalVMs");
    vmInfoSpec.vmNames = new String[]{itMachineName};
    vmInfoSpec.vmUUIDs = new String[]{primeSpec.itMachineUUID};

    return vmInfoSpec;
  }

  /**
   * The post-action bridges the info step to later steps: it stores the VM info, fills the
   * resource context and marks progress CUSTOMIZING.
   */
  private ActionLink createActionLinkToGetInternalTemplateInfo() {
    VmInfoSpec vmInfoSpec = getVMInfoSpecForInternalTemplate();

    GetVmInfoAction getVmInfoAction =
      new GetVmInfoAction(this, providerConnection, vmInfoSpec, 0);
      PostActionExecute postAction = new PostActionExecute() {
        @Override
        public void invoke(Action inheritAction) throws CPException {
        // This must be assigned before buildItResourceContext runs, because that method reads
        // itVmInfo and returns early if it is null.
        itVmInfo = getVmInfoAction.getVmInfo();
        buildItResourceContext();
        resourceProgressState = PrimeResourcesProgress.ResourceProgressState.CUSTOMIZING;
        }
      };
    return new ActionLink(getVmInfoAction, null, postAction, null);
  }

  // Removes the vTPM from the internal template VM
  private ActionLink constructActionLinkToRemoveVtpm() {
    TemplateSpec templateSpec = CpeUtil.getTemplateSpecForVmContainer(primeSpec.templateSpec,
            "InternalVMs");
    // Targets the same single VM as the info step, through a freshly built info spec.
    UpdateVtpmAction updateVtpmAction = new UpdateVtpmAction(this, providerConnection, getVMInfoSpecForInternalTemplate(), 0,
            false);

    return new ActionLink(updateVtpmAction, null, null, null);
  }

  /**
   * Powers on only the internal template, using a power spec built for that one VM.
   */
  private ActionLink createActionLinkToPowerOnInternalTemplate() throws CPException {
    PowerOnVmAction powerOnVmAction = new PowerOnVmAction(this, providerConnection,
            getPowerSpecForInternalTemplate(), 0,
            false);
    ActionLink actionLink = new ActionLink(powerOnVmAction, null, null, null);
    return actionLink;
  }

  /**
   * Carries one UUID and one name, in matching array positions.
   */
  private ClonePowerSpec getPowerSpecForInternalTemplate() {
    ClonePowerSpec powerSpec = new ClonePowerSpec();
    powerSpec.providerConnSpec = this.primeSpec.providerConnSpec;
    powerSpec.templateSpec = CpeUtil.getTemplateSpecForVmContainer(this.primeSpec.templateSpec,
            "InternalVMs");
    powerSpec.cloneUUIDs = new String[] {this.primeSpec.itMachineUUID};
    powerSpec.cloneNames = new String[] {itMachineName};
    return powerSpec;
  }

  /**
   * Fills the context in stages: with null VM info nothing is set; with null networks only the
   * name and moid are set.
   */
  private void buildItResourceContext() {
    if (itVmInfo == null) {
      logger.error("IT {} VmInfo is null. Failed to build resource context for progress reporting",
      primeSpec.itMachineUUID);
      return;
    }

    this.resourceContext.internalTemplateName = itVmInfo.name;
    this.resourceContext.internalTemplateMoid = itVmInfo.moid;

    if (itVmInfo.networks == null) {
      logger.error("IT {} network info is null. Failed to set network info in resource context",
      primeSpec.itMachineUUID);
      return;
    }

    // The array has one entry per VM network; for example, two networks give two entries with
    // their moid and mac copied in the same order.
    PrimeResourcesProgress.ResourceContext.Network[] cxtNetworks =
    new PrimeResourcesProgress.ResourceContext.Network[itVmInfo.networks.size()];

    for (int i = 0; i < itVmInfo.networks.size(); ++i) {
      cxtNetworks[i] = new PrimeResourcesProgress.ResourceContext.Network();
      cxtNetworks[i].moid = itVmInfo.networks.get(i).moid;
      cxtNetworks[i].mac = itVmInfo.networks.get(i).mac;
    }

    resourceContext.internalTemplateNetworks = cxtNetworks;
    // The DC name and password were set earlier by the AD step, which build places first in the
    // chain whenever clone-prep is used.
    if(useClonePrep) {
      resourceContext.internalTemplateComputerName = itComputerName;
      resourceContext.preferredDcName = this.preferredDcName;
      resourceContext.machinePassword = this.machinePassword;
    }
  }

  /**
   * The waits are an initial 30000 ms (30 s), a total of 15*60*1000 = 900000 ms (15 min) and 15000
   * ms (15 s) between checks.
   */
  private ActionLink createActionLinkToWaitForShutdownInternalTemplate() throws CPException {
    final int DEFAULT_INITIAL_WAIT_TIME_IN_MILLI = 30000;
    final int DEFAULT_WAIT_TIME_IN_MILLI = 15 * 60 * 1000;
    final int DEFAULT_SLEEP_TIME_IN_MILLI = 15000;
    WaitForShutdownVmAction waitForShutdownVmAction =
    new WaitForShutdownVmAction(this, providerConnection,
    getVMInfoSpecForInternalTemplate(), 0, DEFAULT_INITIAL_WAIT_TIME_IN_MILLI,
    DEFAULT_WAIT_TIME_IN_MILLI, DEFAULT_SLEEP_TIME_IN_MILLI);
    return new ActionLink(waitForShutdownVmAction, null, null, null);
  }

  private ActionLink createActionLinkToSnapshotInternalTemplate() {

    // The lambda reads itVmInfo at execution time, so it passes the value stored by the info step
    // rather than the null present at build time.
    PreActionExecute preAction = () -> new CreateSnapshotAction.ExecuteParam(itVmInfo);
    CreateSnapshotAction createSnapshotAction =
    new CreateSnapshotAction(this, providerConnection,
            getVMInfoSpecForInternalTemplate(), 0,
            "Horizon-base-snapshot");
    return new ActionLink(createSnapshotAction, preAction, null, null);
  }

  /**
   * The list order is the execution order; later callbacks depend on fields set by earlier links.
   */
  public List<ActionLink> build() throws CPException {
    List<ActionLink> actionLinks = new ArrayList<>();

    logger.info("Preparing Internal Template VM {} for {} customization", itMachineName,
    (useClonePrep) ? "ClonePrep" : "SysPrep");

    // At most one AD link is added, and when present it is always first.
    if (useClonePrep) {
      if (primeSpec.usePreCreatedItComputerAccount) {
        actionLinks.add(createActionLinkToResetComputerAccount());
      } else {
        actionLinks.add(createActionLinkForAddAdAcct());
      }
    }

    // The two containers are created before the clone that is placed in the internal container.
    actionLinks.add(createActionLinkToCreateInternalVmContainer());
    actionLinks.add(createActionLinkToCreatePoolVmContainer());
    actionLinks.add(createActionLinkToCreateInternalTemplate());
    actionLinks.add(createActionLinkToGetInternalTemplateInfo());
    actionLinks.add(constructActionLinkToRemoveVtpm());
    actionLinks.add(createActionLinkToPowerOnInternalTemplate());
    actionLinks.add(createActionLinkToWaitForShutdownInternalTemplate());
    actionLinks.add(createActionLinkToSnapshotInternalTemplate());

    return actionLinks;
  }

  @Override
  public PrimeResourcesProgress.ResourceContext getResourceContext() {
    return this.resourceContext;
  }

  /**
   * The value returned depends on how far the chain has run: QUEUED, then RUNNING, then
   * CUSTOMIZING.
   */
  @Override
  public PrimeResourcesProgress.ResourceProgressState getProgressState() {
    return this.resourceProgressState;
  }
}

/*
 * Resyncs one clone. It looks up any existing VM for the clone and queues a delete task for it,
 * optionally resets the clone's AD computer account, and creates a surrogate VM. It then reads the
 * surrogate's info into a resync context, optionally updates its vTPM, powers it on and, for
 * providers that assign MACs only after power-on, reads its info again. Callbacks run at execution
 * time and pass results forward through instance fields such as surrogateVmMOID, surrogateVmData,
 * machinePassword and preferredDcName, so later links depend on earlier ones in the list. Progress
 * state and the resync context reach the engine through getProgressState and getCloneContext.
 */
package com.solbevo.daas.cloneprep.task;

import com.solbevo.daas.cloneprep.action.ExecuteMultipleTasksAction;
import com.solbevo.daas.cloneprep.action.ResetAdDomainAction;
import com.solbevo.daas.cloneprep.action.cpe.CreateCloneAction;
import com.solbevo.daas.cloneprep.action.cpe.GetVmInfoAction;
import com.solbevo.daas.cloneprep.action.cpe.ListVmAction;
import com.solbevo.daas.cloneprep.action.cpe.PowerOnVmAction;
import com.solbevo.daas.cloneprep.action.cpe.UpdateVtpmAction;
import com.solbevo.daas.cloneprep.ad.AdOperation;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.callbacks.PostActionExecute;
import com.solbevo.daas.cloneprep.common.callbacks.PreActionExecute;
import com.solbevo.daas.cloneprep.common.progress.ProgressReportHandler;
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
import com.solbevo.daas.cloneprep.service.CloneProvisioningSpec;
import com.solbevo.daas.cloneprep.service.CloneResyncSpec;
import com.solbevo.daas.cloneprep.service.SingleCloneResyncSpec;
import com.solbevo.daas.cloneprep.service.TemplateSpec;
import com.solbevo.daas.cloneprep.workflowengine.ActionLink;
import com.solbevo.daas.cloneprep.workflowengine.LockManager;
import com.solbevo.daas.cloneprep.workflowengine.NoOpTask;
import com.solbevo.daas.cloneprep.workflowengine.ServiceEndPoint;
import com.solbevo.daas.cloneprep.workflowengine.SingleCloneTask;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ResyncSingleCloneTask extends SingleCloneTask {
  private static final CPLogger logger = new CPLogger(ResyncSingleCloneTask.class);
  private final IProviderConnection providerConnection;
  private final IProviderCapabilities capabilities;
  private final CloneResyncSpec resyncSpec;
  private final SingleCloneResyncSpec singleCloneResyncSpec;
  private boolean cloneInResyncContainer;
  private boolean cloneInPoolContainer;
  /**
   * Starts as QUEUED in the constructor. It becomes RUNNING when the existing-VM lookup completes
   * and CUSTOMIZING once a MAC address is seen. getProgressState reads it.
   */
  private ProgressReportHandler.CloneStatus resyncProgressState;
  /**
   * Filled in place by the surrogate info callbacks. The same object is returned inside every
   * CloneContext from getCloneContext.
   */
  private final CloneContext.ResyncCloneContext resyncCloneCxt;
  private final boolean useClonePrep;
  private final boolean isLinuxOs;
  /**
   * Generated in the reset-account pre-action and later copied into the AD context.
   * preferredDcName is set by the same link's post-action.
   */
  private String machinePassword;
  private String preferredDcName;
  private VmInfo surrogateVmData;
  /**
   * Set only for MOID-type providers. Otherwise it stays null, and the surrogate pre-actions
   * return null instead of an execute parameter.
   */
  private String surrogateVmMOID;
  private final ProviderResourceIdType providerResourceIdType;
  private ExecuteMultipleTasksAction dynamicActionPreCreateSurrogate;
  /**
   * Assigned while build() runs and filled at execution time by the existing-VM lookup callback.
   */
  private ExecuteMultipleTasksAction dynamicActionResyncVmCleanup;

  public ResyncSingleCloneTask(
      Request request,
      IProviderConnection providerConnection,
      CloneResyncSpec resyncSpec,
      SingleCloneResyncSpec singleCloneResyncSpec)
      throws CPException {
    super(request, singleCloneResyncSpec.cloneUUID);
    this.providerConnection = providerConnection;
    this.resyncSpec = resyncSpec;
    this.singleCloneResyncSpec = singleCloneResyncSpec;
    capabilities = providerConnection.getHypervisorCapabilities();
    useClonePrep = InputSpecUtil.isClonePrepCustomization(resyncSpec.guestCustSpec);
    isLinuxOs = false;
    resyncProgressState = ProgressReportHandler.CloneStatus.QUEUED;
    resyncCloneCxt = new CloneContext.ResyncCloneContext();
    providerResourceIdType = capabilities.getProviderResourceIdType();
    // Every field that build() or its callbacks read (useClonePrep, capabilities,
    // providerResourceIdType) is assigned above this call. The share total below then counts the
    // actions build() added.
    addActionLinks(build());
    LockManager.InterTaskLock lock =
        LockManager.createSingleCloneCpeOperationLock(super.cloneUuid, getClass());
    setCpeInterTaskLock(lock);
    TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), getClass().getSimpleName());
    taskDo.setTotalShares(Util.getTotalShares(getActions()));
    setTaskState(taskDo);
  }

  // Create ActionLinks to list the virtual machines in the ResyncVMs container and note
  // whether the clone is among them
  private ActionLink createActionLinkToListResyncVMs() {
    TemplateSpec templateSpec =
        CpeUtil.getTemplateSpecForVmContainer(
            resyncSpec.templateSpec, "ResyncVMs");
    ListVmAction listResyncVMsAction = new ListVmAction(this, providerConnection, templateSpec);
    PostActionExecute findCloneInResyncContainer =
        (inheritAction -> {
          List<VmInfo> resyncVMs = listResyncVMsAction.getVms();
          if (resyncVMs == null) {
            throw new CPException("Failed to list VMs in ResyncVms container");
          }
          for (VmInfo vm : resyncVMs) {
            if (singleCloneResyncSpec.cloneName.equals(vm.name)) {
              cloneInResyncContainer = true;
              break;
            }
          }
        });
    return new ActionLink(listResyncVMsAction, null, findCloneInResyncContainer, null);
  }

  // Create ActionLinks to list the virtual machines in the PoolVMs container and when the
  // virtual machine is found, we take note of its virtual machine ID
  private ActionLink createActionLinkToListPoolVMs() {
    TemplateSpec templateSpec =
        CpeUtil.getTemplateSpecForVmContainer(
            resyncSpec.templateSpec, "PoolVMs");
    ListVmAction listPoolVMsAction = new ListVmAction(this, providerConnection, templateSpec);
    PostActionExecute findCloneInPoolContainer =
        (inheritAction -> {
          resyncProgressState = ProgressReportHandler.CloneStatus.RUNNING;
          List<VmInfo> poolVMs = listPoolVMsAction.getVms();
          if (poolVMs == null) {
            throw new CPException("Failed to list VMs in poolVMs container");
          }
          String cloneMoid = null;
          for (VmInfo vm : poolVMs) {
            if (singleCloneResyncSpec.cloneName.equals(vm.name)) {
              cloneInPoolContainer = true;
              cloneMoid = vm.moid;
              break;
            }
          }
          if ((cloneInPoolContainer && !cloneInResyncContainer)
              || !cloneInPoolContainer
              || cloneInResyncContainer) {}
          if (!cloneInPoolContainer && cloneInResyncContainer) {}
        });
    return new ActionLink(listPoolVMsAction, null, findCloneInPoolContainer, null);
  }

  private ActionLink createDynamicActionPreCreateSurrogateLink() throws CPException {
    List<NoOpTask> subTaskList = new ArrayList<>();
    subTaskList.add(new NoOpTask(getRequest()));
    ServiceEndPoint srvEndPoint = new ServiceEndPoint(resyncSpec.providerConnSpec);
    dynamicActionPreCreateSurrogate =
        new ExecuteMultipleTasksAction(
            this, subTaskList.toArray(new NoOpTask[subTaskList.size()]), srvEndPoint);
    return new ActionLink(dynamicActionPreCreateSurrogate, null, null, null);
  }

  // Create ActionLinks to reset the clone's Active Directory computer account
  private ActionLink createActionLinkToResetComputerAccount() {
    PreActionExecute preAction =
        () -> {
          // This runs at execution time, just before the AD reset. The password is therefore
          // generated per run and kept in a field so buildResyncCloneCxt can copy it into the AD
          // context.
          machinePassword =
              AdOperation.generateComputerAccountDomainPassword(
                  isLinuxOs);
          return new ResetAdDomainAction.ExecuteParam(machinePassword);
        };
    ResetAdDomainAction resetAdDomainAction =
        new ResetAdDomainAction(
            this,
            resyncSpec.adConnSpec,
            resyncSpec.adConnSpec.containerPath,
            singleCloneResyncSpec.guestComputerName);
    PostActionExecute postAction =
        (inheritAction -> preferredDcName = resetAdDomainAction.getConnectedAdController());
    return new ActionLink(resetAdDomainAction, preAction, postAction, null);
  }

  // Create ActionLink to create the surrogate VM for the clone
  private ActionLink constructActionLinkToCreateSurrogateVm() {
    // The provisioning spec is built from this clone's resync spec. Only its first single-clone
    // spec is passed to the create action.
    CloneProvisioningSpec provSpec =
        CpeUtil.buildCloneProvisioningSpec(resyncSpec, singleCloneResyncSpec);
    CreateCloneAction createCloneAction =
        new CreateCloneAction(this, providerConnection, provSpec, provSpec.singleCloneSpecs[0]);
    PostActionExecute postAction =
        (inheritAction -> {
          // For other id types surrogateVmMOID stays null. The later vTPM and info pre-actions
          // then return null rather than an id.
          if (ProviderResourceIdType.MOID.equals(providerResourceIdType)) {
            surrogateVmMOID = createCloneAction.getCloneId();
          }
        });
    return new ActionLink(createCloneAction, null, postAction, null);
  }

  private ActionLink constructActionLinkToGetResyncVmInfo() {

    VmInfoSpec vmInfoSpec =
        CpeUtil.buildVmInfoSpec(
            CpeUtil.getTemplateSpecForVmContainer(
                resyncSpec.templateSpec, "PoolVMs"),
            resyncSpec.workloadContainerSpec,
            singleCloneResyncSpec);
    GetVmInfoAction getVmInfoAction =
        new GetVmInfoAction(this, providerConnection, vmInfoSpec, 0, false, true);
    PostActionExecute postAction =
        (inheritAction -> {
          // RUNNING is set before the presence check, so progress advances whether or not an old
          // VM exists.
          resyncProgressState = ProgressReportHandler.CloneStatus.RUNNING;
          // If the lookup reports the VM as not found, nothing is queued and the cleanup group
          // runs only its NoOpTask.
          boolean vmPresent = !getVmInfoAction.isVMNotFound();
          if (vmPresent) {
            VmInfo vmInfo = getVmInfoAction.getVmInfo();
            // dynamicActionResyncVmCleanup is assigned by the next link built in build(), before
            // any callback can run, so it is set by this point. The delete task is appended to
            // that group's tasks.
            dynamicActionResyncVmCleanup.addTask(
                new ResyncCloneDeleteTask(
                    request, providerConnection, resyncSpec, singleCloneResyncSpec, false, vmInfo));
          }
        });
    return new ActionLink(getVmInfoAction, null, postAction, null);
  }

  /**
   * Reads the surrogate's info. It is called with false right after creation and, only for
   * providers that assign MACs after power-on, again with true after power-on.
   */
  private ActionLink constructActionLinkToGetSurrogateVmInfo(boolean isVmPoweredOn) {
    VmInfoSpec vmInfoSpec =
        CpeUtil.buildVmInfoSpec(
            CpeUtil.getTemplateSpecForVmContainer(
                resyncSpec.templateSpec, "PoolVMs"),
            resyncSpec.workloadContainerSpec,
            singleCloneResyncSpec);
    PreActionExecute preAction =
        () -> {
          // MOID-type providers look up the surrogate by the id captured at creation. Other
          // providers get a null parameter.
          if (ProviderResourceIdType.MOID.equals(providerResourceIdType)) {
            return new GetVmInfoAction.ExecuteParam(surrogateVmMOID);
          }
          return null;
        };
    GetVmInfoAction getVmInfoAction =
        new GetVmInfoAction(this, providerConnection, vmInfoSpec, 0);
    PostActionExecute postAction =
        (inheritAction -> {
          surrogateVmData = getVmInfoAction.getVmInfo();
          // The first pass fills moid, networks and AD data. The power-on pass only rebuilds the
          // networks, which is where MACs appear for providers that assign them late.
          if (!isVmPoweredOn) {
            buildResyncCloneCxt(surrogateVmData);
          } else {
            buildResyncCloneNetworkCxt(surrogateVmData);
          }
          // If MACs are assigned after power-on, the false pass skips this call and the true pass
          // makes it. Otherwise the false pass makes it and no second pass is built. Either way
          // setCustomizingState runs once and throws if no MAC is present yet.
          if (!capabilities.isMacAssignedAfterPowerOn() || isVmPoweredOn) {
            setCustomizingState();
          }
        });
    return new ActionLink(getVmInfoAction, preAction, postAction, null);
  }

  private void buildResyncCloneCxt(VmInfo surrogateVmInfo) {
    // A null VmInfo only logs and leaves the context unchanged. If setCustomizingState runs next,
    // it finds no networks and throws.
    if (surrogateVmInfo == null) {
      logger.error(
          "Surrogate {} VmInfo is null. Failed to build resync context",
          singleCloneResyncSpec.cloneName);
      return;
    }
    resyncCloneCxt.moid = surrogateVmInfo.moid;
    buildResyncCloneNetworkCxt(surrogateVmInfo);
    // AD data is attached only on the ClonePrep path, which is the only path whose list includes
    // the reset-account link that sets machinePassword and preferredDcName.
    if (useClonePrep) {
      CloneContext.AdContext adContext = new CloneContext.AdContext();
      adContext.preferredDcName = preferredDcName;
      adContext.machinePassword = machinePassword;
      resyncCloneCxt.adContext = adContext;
      logger.debug(
          "Adding preferredDc:{} to {} CloneContext",
          adContext.preferredDcName,
          singleCloneResyncSpec.cloneName);
    }
  }

  private void buildResyncCloneNetworkCxt(VmInfo vmInfo) {
    if (vmInfo == null) {
      logger.error(
          "Surrogate {} VmInfo is null. Failed to build resync context",
          singleCloneResyncSpec.cloneName);
      return;
    }
    // Null networks leave any array set by an earlier pass in place.
    if (vmInfo.networks == null) {
      logger.error(
          "Surrogate {} network info is null. Failed to set network info in resync context",
          singleCloneResyncSpec.cloneName);
      return;
    }
    // A new array is built on each call and replaces the old one, so the post-power-on pass
    // overwrites rather than merges. An empty network list gives a zero-length array, which
    // setCustomizingState treats as having no MAC.
    CloneContext.Network[] cxtNetworks = new CloneContext.Network[vmInfo.networks.size()];
    for (int i = 0; i < vmInfo.networks.size(); i++) {
      cxtNetworks[i] = new CloneContext.Network();
      cxtNetworks[i].name = vmInfo.networks.get(i).name;
      cxtNetworks[i].nwMoid = vmInfo.networks.get(i).moid;
      cxtNetworks[i].mac = vmInfo.networks.get(i).mac;
      logger.debug(
          "Adding network (name:{}, moid:{}, mac:{}) to {} CloneContext",
          cxtNetworks[i].name,
          cxtNetworks[i].nwMoid,
          cxtNetworks[i].mac,
          singleCloneResyncSpec.cloneName);
    }
    resyncCloneCxt.networks = cxtNetworks;
  }

  private void setCustomizingState() throws ProviderException {
    boolean isMacAssigned = false;
    CloneContext.Network[] networks = resyncCloneCxt.networks;
    if (networks != null) {
      for (CloneContext.Network network : networks) {
        // One non-empty MAC is enough. For example, networks with MACs null and "x" count as
        // assigned, while all-null or all-empty MACs do not.
        if (network.mac != null && !network.mac.isEmpty()) {
          isMacAssigned = true;
          break;
        }
      }
    }
    if (!isMacAssigned) {
      String errorMsg =
          String.format(
              "Clone VM %s does not have a MAC address assigned. Cannot advance to CUSTOMIZING state",
              singleCloneResyncSpec.cloneName);
      logger.error(errorMsg);
      // The exception leaves resyncProgressState at its previous value, so CUSTOMIZING is only
      // reached with a MAC present.
      throw new ProviderException(
          providerConnection.getProviderConnectionSpec().providerType, errorMsg);
    }
    resyncProgressState = ProgressReportHandler.CloneStatus.CUSTOMIZING;
    logger.debug("Advancing {} CloneStatus to CUSTOMIZING", singleCloneResyncSpec.cloneName);
  }

  private ActionLink constructActionLinkToUpdateVtpmOnSurrogateVm() {
    VmInfoSpec vmInfoSpec =
        CpeUtil.buildVmInfoSpec(
            CpeUtil.getTemplateSpecForVmContainer(
                resyncSpec.templateSpec, "PoolVMs"),
            resyncSpec.workloadContainerSpec,
            singleCloneResyncSpec);
    PreActionExecute preAction =
        () -> {
          if (ProviderResourceIdType.MOID.equals(providerResourceIdType)) {
            return new UpdateVtpmAction.ExecuteParam(surrogateVmMOID);
          }
          return null;
        };
    // This link is only built when vTPM management is not disabled. The requested setting comes
    // from resyncSpec.enableVtpm.
    UpdateVtpmAction updateVtpmAction =
        new UpdateVtpmAction(
            this, providerConnection, vmInfoSpec, 0, resyncSpec.enableVtpm);
    return new ActionLink(updateVtpmAction, preAction, null, null);
  }

  private ActionLink constructActionLinkToPowerOnSurrogateVm() {
    ClonePowerSpec powerSpec =
        CpeUtil.buildClonePowerSpec(
            CpeUtil.getTemplateSpecForVmContainer(
                resyncSpec.templateSpec, "PoolVMs"),
            resyncSpec.workloadContainerSpec,
            singleCloneResyncSpec);
    // surrogateVmData is read when the action runs, after the first surrogate info pass has stored
    // it. If that lookup returned null, null is passed on.
    PreActionExecute preAction = () -> new PowerOnVmAction.ExecuteParam(surrogateVmData);
    PowerOnVmAction powerOnVmAction =
        new PowerOnVmAction(this, providerConnection, powerSpec, 0, false);
    return new ActionLink(powerOnVmAction, preAction, null, null);
  }

  // Placeholder task group; a ResyncCloneDeleteTask is added to it once the existing VM is found
  private ActionLink createDynamicActionResyncVmCleanupLink() throws CPException {
    List<NoOpTask> subTaskList = new ArrayList<>();
    subTaskList.add(new NoOpTask(getRequest()));
    ServiceEndPoint srvEndPoint = new ServiceEndPoint(resyncSpec.providerConnSpec);
    dynamicActionResyncVmCleanup =
        new ExecuteMultipleTasksAction(
            this, subTaskList.toArray(new NoOpTask[subTaskList.size()]), srvEndPoint);
    return new ActionLink(dynamicActionResyncVmCleanup, null, null, null);
  }

  public List<ActionLink> build() throws CPException {
    // The two lists differ only in the AD computer-account reset, which ClonePrep adds before the
    // surrogate is created.
    if (useClonePrep) {
      return buildClonePrep();
    }
    return buildSysPrep();
  }

  public List<ActionLink> buildClonePrep() throws CPException {
    List<ActionLink> actionLinks = new ArrayList<>();
    logger.info("Resync Clone VM {} with ClonePrep customization", singleCloneResyncSpec.cloneName);
    // The existing-VM lookup precedes the cleanup group so its callback can queue the delete task
    // into that group before the group runs.
    actionLinks.add(constructActionLinkToGetResyncVmInfo());
    actionLinks.add(createDynamicActionResyncVmCleanupLink());
    // The reset comes before the first surrogate info pass, so machinePassword and preferredDcName
    // are already set when the AD context is built.
    actionLinks.add(createActionLinkToResetComputerAccount());
    actionLinks.add(constructActionLinkToCreateSurrogateVm());
    actionLinks.add(constructActionLinkToGetSurrogateVmInfo(false));
    // The vTPM update is placed between the first info pass and power-on, so it uses the MOID
    // captured at creation.
    if (!capabilities.isVtpmMgmtDisabled()) {
      actionLinks.add(constructActionLinkToUpdateVtpmOnSurrogateVm());
    }
    actionLinks.add(constructActionLinkToPowerOnSurrogateVm());
    // Only here does a second info pass exist. With this capability the first pass skips
    // setCustomizingState, so this pass is the one that advances the state.
    if (capabilities.isMacAssignedAfterPowerOn()) {
      actionLinks.add(constructActionLinkToGetSurrogateVmInfo(true));
    }
    return actionLinks;
  }

  public List<ActionLink> buildSysPrep() throws CPException {
    List<ActionLink> actionLinks = new ArrayList<>();
    logger.info("Resync Clone VM {} with SysPrep customization", singleCloneResyncSpec.cloneName);
    // Same ordering as buildClonePrep, minus the reset link. Because useClonePrep is false here,
    // no AD context is attached.
    actionLinks.add(constructActionLinkToGetResyncVmInfo());
    actionLinks.add(createDynamicActionResyncVmCleanupLink());
    actionLinks.add(constructActionLinkToCreateSurrogateVm());
    actionLinks.add(constructActionLinkToGetSurrogateVmInfo(false));
    if (!capabilities.isVtpmMgmtDisabled()) {
      actionLinks.add(constructActionLinkToUpdateVtpmOnSurrogateVm());
    }
    actionLinks.add(constructActionLinkToPowerOnSurrogateVm());
    if (capabilities.isMacAssignedAfterPowerOn()) {
      actionLinks.add(constructActionLinkToGetSurrogateVmInfo(true));
    }
    return actionLinks;
  }

  @Override
  public ProgressReportHandler.CloneStatus getProgressState() {
    // Read by the engine at any time. Its value depends on how far the callbacks above have run.
    return resyncProgressState;
  }

  @Override
  public CloneContext getCloneContext() {
    // A new wrapper is returned on each call, but it holds the same resyncCloneCxt. Later callback
    // updates therefore show through contexts returned earlier.
    CloneContext cloneContext = new CloneContext();
    cloneContext.resyncCloneContext = resyncCloneCxt;
    return cloneContext;
  }
}

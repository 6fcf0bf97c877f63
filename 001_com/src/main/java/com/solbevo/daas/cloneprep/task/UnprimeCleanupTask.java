/*
 * Builds a cleanup task that removes what an unprime leaves behind: the internal template VM or
 * primed template, its AD computer account, and the pool and internal VM containers. Two
 * constructor flags choose which groups are included. The provider's capabilities choose how the
 * internal template is deleted. All links are built once in the constructor from the spec and from
 * a connection obtained through ProviderConnectionFactory. None of them has pre- or
 * post-callbacks, so the actions share no run-time state through this class.
 */
package com.solbevo.daas.cloneprep.task;

import com.solbevo.daas.cloneprep.action.RemoveFromAdDomainAction;
import com.solbevo.daas.cloneprep.action.cpe.DeleteAllSnapshotsAction;
import com.solbevo.daas.cloneprep.action.cpe.DeleteTemplateAction;
import com.solbevo.daas.cloneprep.action.cpe.DeleteVmAction;
import com.solbevo.daas.cloneprep.action.cpe.DeleteVmContainerAction;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.common.util.CpeUtil;
import com.solbevo.daas.cloneprep.common.util.InputSpecUtil;
import com.solbevo.daas.cloneprep.common.util.Util;
import com.solbevo.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.solbevo.daas.cloneprep.dataobject.TaskStateDo;
import com.solbevo.daas.cloneprep.model.cpe.TemplateVmSpec;
import com.solbevo.daas.cloneprep.model.cpe.VmInfoSpec;
import com.solbevo.daas.cloneprep.providersubsystem.IProviderCapabilities;
import com.solbevo.daas.cloneprep.providersubsystem.IProviderConnection;
import com.solbevo.daas.cloneprep.providersubsystem.ProviderConnectionFactory;
import com.solbevo.daas.cloneprep.request.Request;
import com.solbevo.daas.cloneprep.service.CloneDeleteSpec;
import com.solbevo.daas.cloneprep.service.ResourcePrimingSpec;
import com.solbevo.daas.cloneprep.service.TemplateSpec;
import com.solbevo.daas.cloneprep.workflowengine.ActionLink;
import com.solbevo.daas.cloneprep.workflowengine.ProgressRegisterableTask;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class UnprimeCleanupTask extends ProgressRegisterableTask {
    
    private static final CPLogger logger = new CPLogger(UnprimeCleanupTask.class);
    
    private final IProviderConnection providerConnection;
    private final IProviderCapabilities capabilities;
    private final ResourcePrimingSpec unprimeSpec;
    private final boolean useClonePrep;
    private final boolean deleteInternalTemplate;
    private final boolean deleteVmContainers;
    /**
     * Fixed to false in the constructor and passed only to the AD removal action.
     */
    private final boolean isLinuxVm;
    /**
     * The spec's template redirected to the "InternalVMs" container. The snapshot deletion, the
     * internal VM deletion and the internal container deletion all use it.
     */
    private final TemplateSpec itTemplateSpec;
    
    public UnprimeCleanupTask(Request request, ResourcePrimingSpec unprimeSpec,
            boolean deleteInternalTemplate,
            boolean deleteVmContainers)
            throws CPException {
        super(request);
        this.unprimeSpec = unprimeSpec;
        this.deleteInternalTemplate = deleteInternalTemplate;
        this.deleteVmContainers = deleteVmContainers;
        providerConnection = ProviderConnectionFactory.getInstance().getProviderConnection(unprimeSpec.providerConnSpec);
        // A missing connection stops construction here, before capabilities is read from it.
        Assert.notNull(providerConnection, "providerConnection is null");
        capabilities = providerConnection.getHypervisorCapabilities();
        useClonePrep = InputSpecUtil.isClonePrepCustomization(unprimeSpec.guestCustSpec);
        // Every field used by the link builders is assigned above this point, because build() runs
        // inside the constructor and reads them all.
        itTemplateSpec = CpeUtil.getTemplateSpecForVmContainer(unprimeSpec.templateSpec, "InternalVMs");
        this.isLinuxVm = false;
        addActionLinks(build());
        TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(),
                getClass().getSimpleName());
        // Unlike a fixed task, the share total starts from the dynamic-task initial value instead
        // of being counted from the built actions.
        taskDo.setTotalShares(Util.getInitialSharesForDynamicTask());
        this.setTaskState(taskDo);
    }
    
    private ActionLink constructActionLinkToDeleteAllSnapshotsOfInternalTemplate() {
        // The spec is built from the single internal machine's UUID, name and MOID, which is why
        // the action below is given index 0.
        VmInfoSpec itVmInfoSpec = CpeUtil.buildVmInfoSpec(itTemplateSpec,
                unprimeSpec.workloadContainerSpec,
                unprimeSpec.itMachineUUID,
                unprimeSpec.itMachineName,
                unprimeSpec.itMachineMOID);
        
        DeleteAllSnapshotsAction deleteAllSnapshotsAction = new DeleteAllSnapshotsAction(
                this, providerConnection, itVmInfoSpec, 0);
        return new ActionLink(deleteAllSnapshotsAction, null, null, null);
    }
    
    private ActionLink createActionLinkToDeleteInternalTemplate() {
        CloneDeleteSpec internalTemplateDeleteSpec = CpeUtil.buildCloneDeleteSpec(itTemplateSpec,
                unprimeSpec.workloadContainerSpec,
                unprimeSpec.itMachineUUID,
                unprimeSpec.itMachineName,
                unprimeSpec.itMachineMOID);
        DeleteVmAction deleteInternalTemplateAction = new DeleteVmAction(
                this, providerConnection, internalTemplateDeleteSpec, 0);
        return new ActionLink(deleteInternalTemplateAction, null, null, null);
    }
    
    private ActionLink createActionLinkToDeletePrimedTemplate() throws CPException {
        // The container type comes from the hypervisor capabilities, not from the template spec,
        // when building the primed template's delete spec.
        TemplateSpec.VmContainerType vmContainerType = capabilities.getSupportedTemplateContainerType();
        TemplateVmSpec templateVmSpec = CpeUtil.buildTemplateVmSpecForItVm(unprimeSpec, vmContainerType, false);
        DeleteTemplateAction deleteTemplateAction = new DeleteTemplateAction(this, providerConnection, templateVmSpec);
        return new ActionLink(deleteTemplateAction, null, null, null);
    }
    
    private ActionLink createActionLinkToRemoveAdAccount() {
        RemoveFromAdDomainAction removeAdAcctAction = new RemoveFromAdDomainAction(this, unprimeSpec.adConnSpec,
                unprimeSpec.itComputerName, isLinuxVm);
        return new ActionLink(removeAdAcctAction, null, null, null);
    }
    
    private ActionLink createActionLinkToDeletePoolVmContainer() {
        TemplateSpec templateSpec = CpeUtil.getTemplateSpecForVmContainer(unprimeSpec.templateSpec,
                "PoolVMs");
        DeleteVmContainerAction deletePoolVmContainerAction = new DeleteVmContainerAction(this, providerConnection, templateSpec);
        return new ActionLink(deletePoolVmContainerAction, null, null, null);
    }
    
    private ActionLink createActionLinkToDeleteInternalVmContainer() {
        DeleteVmContainerAction deleteInternalVmContainerAction = new DeleteVmContainerAction(this, providerConnection, itTemplateSpec);
        return new ActionLink(deleteInternalVmContainerAction, null, null, null);
    }
    
    public List<ActionLink> build() throws CPException {
        // Example trace: deleteInternalTemplate and deleteVmContainers are true, the provider is
        // not prime-to-template, it needs explicit snapshot deletion, and clone-prep customization
        // is used without a pre-created account. This gives five links: snapshots, internal VM, AD
        // account, pool container, internal container. With both flags false the list is empty.
        List<ActionLink> links = new ArrayList<>();
        if (deleteInternalTemplate) {
            // A prime-to-template provider holds the internal template as a template, so one
            // template deletion replaces the snapshot and VM deletions.
            if (capabilities.isPrimeToTemplate()) {
                links.add(createActionLinkToDeletePrimedTemplate());
            } else {
                if (capabilities.isExplicitSnapshotDeletionRequired()) {
                    // The provider needs the snapshots removed explicitly before the VM is deleted
                    links.add(constructActionLinkToDeleteAllSnapshotsOfInternalTemplate());
                }
                links.add(createActionLinkToDeleteInternalTemplate());
            }
            // The AD account is removed only under clone-prep customization, and is kept when the
            // account was pre-created for the IT machine.
            if (useClonePrep) {
                if (!unprimeSpec.usePreCreatedItComputerAccount) {
                    links.add(createActionLinkToRemoveAdAccount());
                } else {
                    logger.debug("Skip deleting pre-created computer account for IT VM {}", unprimeSpec.itMachineName);
                }
            }
        }
        // The containers come last, after the internal template and account links, with the pool
        // container before the internal container.
        if (deleteVmContainers) {
            links.add(createActionLinkToDeletePoolVmContainer());
            links.add(createActionLinkToDeleteInternalVmContainer());
        }
        return links;
    }
    
}

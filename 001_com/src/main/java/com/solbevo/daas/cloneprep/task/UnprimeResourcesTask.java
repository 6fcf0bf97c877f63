/*
 * Builds the unprime task for a primed internal template. It first runs lookups that record the
 * pool VMs and internal VMs in fields, then runs a dynamic multi-task action. Which lookups run
 * depends on whether the provider supports VM containers and whether it is prime-to-template. Just
 * before the dynamic action executes, its pre-callback checks the recorded lists and the cleanup
 * flag, and may add an UnprimeCleanupTask to that action. The run order matters: the lists are
 * null until their lookups run, and the decision logic reads only the lists the chosen path
 * filled.
 */
package com.solbevo.daas.cloneprep.task;

import com.solbevo.daas.cloneprep.action.ExecuteMultipleTasksAction;
import com.solbevo.daas.cloneprep.action.cpe.GetVmInfoAction;
import com.solbevo.daas.cloneprep.action.cpe.ListVmAction;
import com.solbevo.daas.cloneprep.common.CPAssertException;
import com.solbevo.daas.cloneprep.common.CPException;
import com.solbevo.daas.cloneprep.common.CPLogger;
import com.solbevo.daas.cloneprep.common.callbacks.PostActionExecute;
import com.solbevo.daas.cloneprep.common.callbacks.PreActionExecute;
import com.solbevo.daas.cloneprep.common.util.Assert;
import com.solbevo.daas.cloneprep.common.util.CpeUtil;
import com.solbevo.daas.cloneprep.common.util.Util;
import com.solbevo.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.solbevo.daas.cloneprep.dataobject.TaskStateDo;
import com.solbevo.daas.cloneprep.model.cpe.VmInfo;
import com.solbevo.daas.cloneprep.model.cpe.VmInfoSpec;
import com.solbevo.daas.cloneprep.providersubsystem.IProviderConnection;
import com.solbevo.daas.cloneprep.providersubsystem.ProviderConnectionFactory;
import com.solbevo.daas.cloneprep.request.Request;
import com.solbevo.daas.cloneprep.service.ResourcePrimingSpec;
import com.solbevo.daas.cloneprep.service.TemplateSpec;
import com.solbevo.daas.cloneprep.workflowengine.ActionLink;
import com.solbevo.daas.cloneprep.workflowengine.LockManager;
import com.solbevo.daas.cloneprep.workflowengine.NoOpTask;
import com.solbevo.daas.cloneprep.workflowengine.ProgressRegisterableTask;
import com.solbevo.daas.cloneprep.workflowengine.ServiceEndPoint;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class UnprimeResourcesTask extends ProgressRegisterableTask {
    
    private static final CPLogger       logger = new CPLogger(UnprimeResourcesTask.class);
    
    protected final IProviderConnection providerConnection;
    private final ResourcePrimingSpec   unprimeSpec;
    private final TemplateSpec.VmContainerType vmContainerType;
    /**
     * Filled at run time, either by the container listing or by the single-VM lookup. It stays
     * null on the prime-to-template path without containers, where nothing reads it.
     */
    private List<VmInfo>                internalVmList;
    /**
     * Filled only when containers are supported and unprimeCleanup is set, which are the same two
     * conditions under which isDeleteVmContainerRequired reaches it.
     */
    private List<VmInfo>                poolVmList;
    private final boolean unprimeCleanup;
    /**
     * Kept so the pre-callback can add the cleanup task to the same action that its link runs.
     */
    private ExecuteMultipleTasksAction dynamicAction;

    public UnprimeResourcesTask(Request request,
            ResourcePrimingSpec unprimeSpec)
            throws CPException {
        super(request);
        this.unprimeSpec = unprimeSpec;

        providerConnection = ProviderConnectionFactory.getInstance().getProviderConnection(unprimeSpec.providerConnSpec);
        Assert.notNull(providerConnection, "providerConnection is null");
        vmContainerType = providerConnection.getHypervisorCapabilities().getSupportedVmContainerType();

        // The container type is written into the caller's spec. That spec is later handed to
        // UnprimeCleanupTask, whose container-based template specs derive from it.
        this.unprimeSpec.templateSpec.vmContainerType = vmContainerType;

        unprimeCleanup = this.unprimeSpec.templateSpec.unprimeCleanup;
        if (unprimeCleanup) {
            logger.info("Unprime cleanup is requested");
        }
        // unprimeCleanup and vmContainerType are assigned above because build() reads both to
        // choose the lookup links.
        addActionLinks(build());
        // The lock is keyed on the internal machine UUID and this task class.
        LockManager.InterTaskLock cLock = LockManager.createInternalTemplateCpeOperationLock(unprimeSpec.itMachineUUID, getClass());
        this.setCpeInterTaskLock(cLock);
        
        TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(),
                getClass().getSimpleName());
        // The share total starts from the dynamic-task initial value, because an added cleanup
        // task only appears at run time.
        taskDo.setTotalShares(Util.getInitialSharesForDynamicTask());
        this.setTaskState(taskDo);
    }
    
    private ActionLink createActionLinkToListPoolVMs() {
        TemplateSpec templateSpec = CpeUtil.getTemplateSpecForVmContainer(unprimeSpec.templateSpec, "PoolVMs");
        ListVmAction listPoolVMsAction = new ListVmAction(this, providerConnection, templateSpec);
        PostActionExecute getPoolVMs = (inheritAction) -> {
            // A null listing is treated as a failure and throws, whereas an empty list is valid
            // and means the container holds no pool VMs.
            poolVmList = listPoolVMsAction.getVms();
            if (poolVmList == null) {
                throw new CPException("Failed to list the pool VMs");
            }
            logger.debug("Found {} pool VMs in container", poolVmList.size());
        };
        return new ActionLink(listPoolVMsAction, null, getPoolVMs, null);
    }

    private ActionLink createActionLinkToListInternalVMs() {
        TemplateSpec templateSpec = CpeUtil.getTemplateSpecForVmContainer(unprimeSpec.templateSpec, "InternalVMs");
        ListVmAction listInternalVMsAction = new ListVmAction(this, providerConnection, templateSpec);
        PostActionExecute getInternalVMs = (inheritAction) -> {
            // As with the pool listing, null throws while an empty list is accepted; the names are
            // logged so the later single-IT-VM checks can be traced.
            internalVmList = listInternalVMsAction.getVms();
            if (internalVmList == null) {
                throw new CPException("Failed to list internal VMs");
            }
            logger.debug("Found {} internal VMs in container: {}", internalVmList.size(),
                    internalVmList.stream().map(vm -> vm.name).toList());
        };
        return new ActionLink(listInternalVMsAction, null, getInternalVMs, null);
    }

    private ActionLink createActionLinkToGetInternalVMs() {
        TemplateSpec templateSpec = CpeUtil.getTemplateSpecForVmContainer(unprimeSpec.templateSpec, "InternalVMs");
        VmInfoSpec itVmInfoSpec = CpeUtil.buildVmInfoSpec(templateSpec,
                unprimeSpec.workloadContainerSpec,
                unprimeSpec.itMachineUUID,
                unprimeSpec.itMachineName,
                unprimeSpec.itMachineMOID);
        GetVmInfoAction getVmInfoAction = new GetVmInfoAction(
                this,
                providerConnection,
                itVmInfoSpec,
                0);
        // Here a missing VM is not an error: a null result becomes an empty list and a found VM
        // becomes a one-element list. This lets the later checks treat both paths the same way.
        PostActionExecute postAction = (inheritAction) -> {
            VmInfo itVmInfo = getVmInfoAction.getVmInfo();
            if (itVmInfo == null) {
                logger.debug("No internal template VM found with name {}", unprimeSpec.itMachineName);
                internalVmList = new ArrayList<VmInfo>();
            } else {
                logger.debug("Found internal template VM with name {}", itVmInfo.name);
                internalVmList = List.of(itVmInfo);
            }
        };
        return new ActionLink(getVmInfoAction, null, postAction, null);
    }

    private ActionLink createDynamicActionLink() throws CPException {
        List<NoOpTask> subTaskList = new ArrayList<>();
        // The action starts with one NoOpTask, so it has a task to run even when no cleanup task
        // is added.
        subTaskList.add(new NoOpTask(this.getRequest()));
        ServiceEndPoint srvEndPoint = new ServiceEndPoint(unprimeSpec.providerConnSpec);
        ExecuteMultipleTasksAction action = new ExecuteMultipleTasksAction(this,
                subTaskList.toArray(new NoOpTask[subTaskList.size()]),
                srvEndPoint);
        dynamicAction = action;
        
        // Runs only when the dynamic link is about to execute, after the lookup links have filled
        // the lists; it returns null as its execute parameter.
        PreActionExecute checkForCleanup = () -> {
            addUnprimeCleanupDynamicAction();
            return null;
        };
        
        return new ActionLink(action, checkForCleanup, null, null);
    }
    
    private void addUnprimeCleanupDynamicAction() throws CPException {
        // Both checks run before anything is added. A CPException from the container check stops
        // the cleanup task from being added.
        boolean deleteIt = isDeleteInternalVmsRequired();
        boolean deleteVmContainers = isDeleteVmContainerRequired();
        if (deleteIt || deleteVmContainers) {
            UnprimeCleanupTask cleanupTask = new UnprimeCleanupTask(this
                    .request, this.unprimeSpec, deleteIt, deleteVmContainers);
            dynamicAction.addTask(cleanupTask);
        }
    }
    
    private boolean isDeleteInternalVmsRequired() {
        boolean deleteIt;
        // On a prime-to-template provider the result is true without reading internalVmList, which
        // is unset on that path.
        if (providerConnection.getHypervisorCapabilities().isPrimeToTemplate()) {
            // Unprime the template
            deleteIt = true;
        } else {
            // Unprime a regular VM, only delete if specified.
            deleteIt = !internalVmList.isEmpty() && internalVmList.stream()
                    .anyMatch(vm -> unprimeSpec.itMachineName.equals(vm.name));
        }
        if (deleteIt) {
            logger.debug("Specified Internal Template {} marked for deletion", unprimeSpec.itMachineName);
        }
        return deleteIt;
    }
    
    /**
     * Determines whether the vm container should be deleted based on cleanup flag and container emptiness.
     * 
     * @return True if container should be deleted, false otherwise
     * @throws CPException if container cannot be deleted due to remaining pool VMs or multiple internal VMs
     */
    private boolean isDeleteVmContainerRequired() throws CPException {
        // This check comes first because poolVmList is only filled when unprimeCleanup is set.
        if (!unprimeCleanup) {
            return false;
        }
        // Without containers, the method returns before either list is read, since neither list
        // was filled by a container listing.
        if (!isVmContainerSupported()) {
            logger.debug("Provider {} does not support VM containers.",
                    providerConnection.getProviderConnectionSpec().providerConnId);
            return false;
        }
        // Any pool VM left in the container blocks deletion with an error instead of a silent
        // false.
        if (!poolVmList.isEmpty()) {
            logger.warn("VM container cannot be deleted because it still contains {} pool VMs.", poolVmList.size());
            throw new CPException("VM container deletion was requested (unprimeCleanup=true), but it still contains pool VMs." 
                    + " Retry after deleting the pool VMs, or run unprime without cleanup if container deletion is not required.");
        }
        // Example: two internal VMs give size 2 and throw; zero or one VM passes on to the name
        // check.
        if (internalVmList.size() > 1) {
            logger.warn("VM container cannot be deleted because it still contains {} internal VMs.", internalVmList.size());
            throw new CPException("VM container deletion was requested (unprimeCleanup=true)," 
                    + " but it contains multiple IT VMs." 
                    + " Retry container deletion with unprime after all other IT VMs are deleted.");
        }
        // A single remaining VM must be the named internal template; an empty list skips this
        // check and allows deletion.
        if (!internalVmList.isEmpty() && !unprimeSpec.itMachineName.equals(internalVmList.get(0).name)) {
            throw new CPAssertException(String.format("Internal VM %s is expected to be the only VM in the container," 
                            + " but found VM %s",
                    unprimeSpec.itMachineName,
                    internalVmList.get(0).name));
        }
        return true;
    }
    
    private boolean isVmContainerSupported() {
        return !TemplateSpec.VmContainerType.NONE.equals(vmContainerType);
    }

    public List<ActionLink> build() throws CPException {
        List<ActionLink> links = new ArrayList<>();
        // The lookup chosen here determines which lists exist later: container listing, a
        // single-VM lookup, or none when the provider is prime-to-template without containers.
        if (isVmContainerSupported()) {
            if (providerConnection.getHypervisorCapabilities().isPrimeToTemplate()) {
                // Containers combined with prime-to-template fail at construction.
                throw new CPException("VM containers are not supported with prime to template hypervisor capability.");
            }
            if (unprimeCleanup) {
                links.add(createActionLinkToListPoolVMs());
            }
            links.add(createActionLinkToListInternalVMs());
        } else if (!providerConnection.getHypervisorCapabilities().isPrimeToTemplate()) {
            links.add(createActionLinkToGetInternalVMs());
        }
        // The dynamic link is always added last, so its pre-callback sees the results of every
        // lookup added above.
        links.add(createDynamicActionLink());
        return links;
    }
}

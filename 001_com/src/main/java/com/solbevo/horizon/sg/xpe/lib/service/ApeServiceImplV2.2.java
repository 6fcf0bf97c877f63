package com.solbevo.horizon.sg.xpe.lib.service;
import com.solbevo.horizon.sg.xpe.lib.exceptions.ApeException;
import com.solbevo.horizon.sg.xpe.lib.task.TaskManager;
import com.solbevo.horizon.sg.xpe.model.NutanixVmCustomization;
import com.solbevo.horizon.sg.xpe.model.TemplateTask;
import com.solbevo.horizon.sg.xpe.model.VirtualMachine.VirtualMachine;
import com.solbevo.horizon.sg.xpe.model.VmTask;
import com.solbevo.horizon.sg.xpe.model.XpeTask;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.VmTemplateNutanix;
import com.vmware.vwsa.utils.LogHelper;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Prepares and destroys Nutanix templates through Prism Central categories and, on request, an
 * internal parent VM per template and cluster scope. Every failure sets PrismCentralTaskStatus
 * FAILED with TaskStatus COMPLETED, so callers must check both fields.
 */
@Slf4j
public class ApeServiceImplV2 implements ApeServiceV2 {
    /**
     * Holds the VM deletion tasks that are polled during destroy. Each entry is removed once its
     * result has been read.
     */
    private final TaskManager taskManager;

    /**
     * Either returns a SUCCEEDED and COMPLETED task or throws. It never returns a failed task.
     */
    @Override
    public TemplateTask prepareDtemplate(VmTemplateNutanix vmTemplateNutanix) throws ApeException {
        // Every prepare call is delayed by 5000 ms before any Prism Central work begins.
        sleepUninterruptibly(5000L, "template prepare");
        TemplateTask templateTask = TemplateTask.builder()
                .templateOperation(TemplateTask.TemplateOperation.PREPARE)
                .id(vmTemplateNutanix.getId())
                .build();
        try {
            // The category key is named by the template id. Its value is only attempted after the
            // key succeeds, because of the short-circuit.
            boolean categoryKeyResult = createCategoryKey(vmTemplateNutanix.getId(), templateTask);
            boolean categoryValueResult = categoryKeyResult
                    && createCategoryValue(vmTemplateNutanix.getId(), vmTemplateNutanix.getName(), templateTask);

            if (categoryKeyResult && categoryValueResult) {
                templateTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED)
                        .setTaskStatus(XpeTask.TaskStatus.COMPLETED);
            } else {
                // This is caught by the handler below and rethrown with the same message and the
                // same task.
                throw new ApeException("Prism Central Connection Failed", templateTask);
            }
            return templateTask;
        } catch (ApeException e) {
            throw new ApeException(e.getMessage(), e.getXpeTask());
        } catch (Exception e) {
            // Any other exception is wrapped so the caller always receives an ApeException that
            // carries the task.
            throw new ApeException(e.getMessage(), templateTask);
        }
    }

    /**
     * Runs the plain prepare first, then attaches an internal parent VM. From here on, failures
     * are returned as a FAILED task rather than thrown.
     */
    @Override
    public TemplateTask prepareDtemplateWithInternalParentVm(VmTemplateNutanix vmTemplateNutanix) throws ApeException {
        // Exceptions from this call are outside the try below, so they propagate instead of being
        // turned into a failed task.
        TemplateTask templateTask = prepareDtemplate(vmTemplateNutanix);
        if (templateTask.getPrismCentralTaskStatus() != XpeTask.PrismCentralTaskStatus.SUCCEEDED
                || templateTask.getTaskStatus() != XpeTask.TaskStatus.COMPLETED) {
            return templateTask;
        }

        String horizonTemplateId = vmTemplateNutanix.getId();
        String prismTemplateUuid = getPrimaryTemplateUuid(vmTemplateNutanix);
        String clusterScope = getClusterScopeFromTemplate(vmTemplateNutanix);
        String internalParentVmName = getInternalParentVmName(prismTemplateUuid);
        // Category creation, lookup, reuse and creation of the internal parent VM all run under
        // this lock. This keeps the check-then-create from interleaving with another holder of the
        // same lock, including destroy.
        Object categoryMutationLock = getCategoryMutationLock(prismTemplateUuid, clusterScope);
        String scopedTemplateValue = getInternalParentScopeCategoryValue(prismTemplateUuid, clusterScope);
        String ownerCategoryKey = getInternalParentOwnerCategoryKey(horizonTemplateId);
        // Stays null until deployment returns an id. The catch handlers pass whatever value it
        // holds at the moment of failure.
        String createdInternalParentVmUuid = null;

        try {
            synchronized (categoryMutationLock) {
                // Both categories, with their values, must exist before any VM is tagged. If
                // either fails, the method returns before any VM is touched.
                if (!createCategoryKey("hcs_itvm_scope", templateTask)
                        || !createCategoryValue("hcs_itvm_scope", scopedTemplateValue, templateTask)) {
                    templateTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                            .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                            .setErrorMessage("Failed to create HCS ITVM scope category metadata");
                    return templateTask;
                }

                if (!createCategoryKey(ownerCategoryKey, templateTask)
                        || !createCategoryValue(ownerCategoryKey, "true", templateTask)) {
                    templateTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                            .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                            .setErrorMessage("Failed to create HCS ITVM owner category metadata");
                    return templateTask;
                }

                // A mapped VM is reused only if Prism Central still returns it with metadata.
                String existingInternalParentVmUuid = getInternalParentVmUuidFromCacheOrPrism(vmTemplateNutanix);
                if (ObjectUtils.isNotEmpty(existingInternalParentVmUuid)) {
                    VirtualMachine existingInternalParentVm = getVirtualMachineById(existingInternalParentVmUuid);
                    if (ObjectUtils.isNotEmpty(existingInternalParentVm) && ObjectUtils.isNotEmpty(existingInternalParentVm.getMetadata())) {
                        VmTask ownerCategoryTask = addVMToCategoryInternal(internalParentVmName,
                                existingInternalParentVmUuid,
                                ownerCategoryKey,
                                "true",
                                true);
                        // The owner category is attached before the scope category. The mapping is
                        // registered only after both succeed.
                        if (ownerCategoryTask.getTaskStatus().equals(XpeTask.TaskStatus.COMPLETED)
                                && ownerCategoryTask.getPrismCentralTaskStatus().equals(XpeTask.PrismCentralTaskStatus.SUCCEEDED)) {
                            VmTask scopeCategoryTask = addVMToCategoryInternal(internalParentVmName,
                                    existingInternalParentVmUuid,
                                    "hcs_itvm_scope",
                                    scopedTemplateValue,
                                    true);
                            if (scopeCategoryTask.getTaskStatus().equals(XpeTask.TaskStatus.COMPLETED)
                                    && scopeCategoryTask.getPrismCentralTaskStatus().equals(XpeTask.PrismCentralTaskStatus.SUCCEEDED)) {
                                log.info("Reusing existing internal parent VM {} for template {}", existingInternalParentVmUuid, prismTemplateUuid);
                                registerInternalParentVmMapping(prismTemplateUuid, clusterScope, existingInternalParentVmUuid);
                                return templateTask;
                            }
                            templateTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                                    .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                                    .setErrorMessage(scopeCategoryTask.getErrorMessage());
                            return templateTask;
                        }
                        templateTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                                .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                                .setErrorMessage(ownerCategoryTask.getErrorMessage());
                        return templateTask;
                    }
                    // A mapping whose VM is gone or has no metadata is dropped, and a new VM is
                    // deployed in its place.
                    log.warn("Internal parent VM {} is missing for template {}. Recreating it.", existingInternalParentVmUuid, prismTemplateUuid);
                    unregisterTemplateMapping(prismTemplateUuid, clusterScope);
                }

                NutanixVmCustomization internalParentCustomization = new NutanixVmCustomization();
                internalParentCustomization.setVmId(internalParentVmName);
                VmTask internalParentDeployTask = deployInternalParentVm(vmTemplateNutanix, internalParentCustomization);
                // A successful status without an id still counts as failure, because the id is the
                // VM uuid needed for tagging and the mapping.
                if (internalParentDeployTask.getPrismCentralTaskStatus() != XpeTask.PrismCentralTaskStatus.SUCCEEDED
                        || internalParentDeployTask.getTaskStatus() != XpeTask.TaskStatus.COMPLETED
                        || !ObjectUtils.isNotEmpty(internalParentDeployTask.getId())) {
                    return failPrepareInternalParent(templateTask,
                            ObjectUtils.isNotEmpty(internalParentDeployTask.getErrorMessage())
                                    ? internalParentDeployTask.getErrorMessage()
                                    : "Failed to create internal parent VM for template " + vmTemplateNutanix.getId(),
                            internalParentVmName,
                            internalParentDeployTask.getId(),
                            prismTemplateUuid);
                }

                // From here on, the catch handlers receive the new VM's uuid.
                createdInternalParentVmUuid = internalParentDeployTask.getId();
                VmTask ownerCategoryTask = addVMToCategoryInternal(internalParentCustomization.getVmId(),
                        createdInternalParentVmUuid,
                        ownerCategoryKey,
                        "true",
                        true);
                if (!ownerCategoryTask.getTaskStatus().equals(XpeTask.TaskStatus.COMPLETED)
                        || !ownerCategoryTask.getPrismCentralTaskStatus().equals(XpeTask.PrismCentralTaskStatus.SUCCEEDED)) {
                    String ownerErr = ObjectUtils.isNotEmpty(ownerCategoryTask.getErrorMessage())
                            ? ownerCategoryTask.getErrorMessage() : "Failed to add HCS ITVM owner category";
                    createdInternalParentVmUuid = null;
                    return failPrepareInternalParent(templateTask,
                            ownerErr,
                            internalParentCustomization.getVmId(),
                            createdInternalParentVmUuid,
                            prismTemplateUuid);
                }

                VmTask scopeCategoryTask = addVMToCategoryInternal(internalParentCustomization.getVmId(),
                        createdInternalParentVmUuid,
                        "hcs_itvm_scope",
                        scopedTemplateValue,
                        true);
                if (!scopeCategoryTask.getTaskStatus().equals(XpeTask.TaskStatus.COMPLETED)
                        || !scopeCategoryTask.getPrismCentralTaskStatus().equals(XpeTask.PrismCentralTaskStatus.SUCCEEDED)) {
                    String scopeErr = ObjectUtils.isNotEmpty(scopeCategoryTask.getErrorMessage())
                            ? scopeCategoryTask.getErrorMessage() : "Failed to add HCS ITVM scope category";
                    createdInternalParentVmUuid = null;
                    return failPrepareInternalParent(templateTask,
                            scopeErr,
                            internalParentCustomization.getVmId(),
                            createdInternalParentVmUuid,
                            prismTemplateUuid);
                }

                // The mapping is registered last, so a partially tagged VM is never recorded.
                registerInternalParentVmMapping(prismTemplateUuid, clusterScope, createdInternalParentVmUuid);
                log.info("Created internal parent VM {} for template {}", createdInternalParentVmUuid, prismTemplateUuid);
                return templateTask;
            }
        } catch (ApeException e) {
            // Deploy and tag errors become a returned FAILED task. Nothing is thrown past this
            // point.
            return failPrepareInternalParent(templateTask, e.getMessage(), internalParentVmName, createdInternalParentVmUuid, prismTemplateUuid);
        } catch (Exception e) {
            return failPrepareInternalParent(templateTask, LogHelper.getCause(e), internalParentVmName, createdInternalParentVmUuid, prismTemplateUuid);
        }
    }

    @Override
    public TemplateTask deleteDtemplate(VmTemplateNutanix vmTemplateNutanix) throws ApeException {
        return deleteDtemplateInternal(vmTemplateNutanix, false);
    }

    /**
     * When retainSharedInternalParentVm is false, the owner-detach step is skipped and counted as
     * succeeded. Only the category values and key are removed.
     */
    private TemplateTask deleteDtemplateInternal(VmTemplateNutanix vmTemplateNutanix, boolean retainSharedInternalParentVm) throws ApeException {
        int successfulVms = 0;
        int failedVms = 0;
        String dTemplateId = vmTemplateNutanix.getId();
        String dTemplateName = vmTemplateNutanix.getName();
        String prismTemplateUuid = getPrimaryTemplateUuid(vmTemplateNutanix);
        String clusterScope = getClusterScopeFromTemplate(vmTemplateNutanix);
        Object categoryMutationLock = getCategoryMutationLock(prismTemplateUuid, clusterScope);
        List<String> failedVmsList = new ArrayList<>();
        List<String> successfulVmsList = new ArrayList<>();
        // Destroy tasks are identified by the template name, whereas prepare uses the template id.
        TemplateTask templateTask = TemplateTask.builder()
                .templateOperation(TemplateTask.TemplateOperation.DESTROY)
                .id(dTemplateName)
                .build();
        // Set up front so the catch paths still return a task that carries the lists and counts.
        templateTask.setSuccessfulVms(successfulVmsList)
                .setSuccessfulVmsCount(successfulVms)
                .setFailedVms(failedVmsList)
                .setFailedVmsCount(failedVms);

        try {
            TemplateTask getAllVmsTask = getAllVirtualMachinesTask(vmTemplateNutanix);
            List<VirtualMachine> virtualMachineList = getAllVmsTask.getVirtualMachinesList();
            List<String> vmTaskIdList = new ArrayList<>();

            // With no VMs, category cleanup runs immediately. If it fails, execution falls
            // through. An empty list then reaches the second cleanup attempt below. A null list
            // makes the for-each throw, and the outer catch returns FAILED.
            if (ObjectUtils.isEmpty(virtualMachineList)) {
                boolean categoryCleanupSucceeded;
                synchronized (categoryMutationLock) {
                    // The detach runs before the values are deleted. Values are deleted before the
                    // key, and each later step runs only if the previous one succeeded.
                    boolean detachedOwnerCategory = !retainSharedInternalParentVm
                            || detachTemplateOwnerCategoryFromInternalParentVm(vmTemplateNutanix, dTemplateId, dTemplateName, templateTask);
                    categoryCleanupSucceeded = deleteTemplateCategoryValues(dTemplateId, dTemplateName, prismTemplateUuid, clusterScope, retainSharedInternalParentVm, templateTask)
                            && deleteCategoryKey(dTemplateId, templateTask)
                            && detachedOwnerCategory;
                }
                if (categoryCleanupSucceeded) {
                    log.info("Destroy Template Task Completed successfully for Template. Id : {}, Name {}", dTemplateId, dTemplateName);
                    templateTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED).setTaskStatus(XpeTask.TaskStatus.COMPLETED);
                    templateTask.setSuccessfulVms(successfulVmsList).setSuccessfulVmsCount(successfulVms)
                            .setFailedVms(failedVmsList).setFailedVmsCount(failedVms);
                    return templateTask;
                }
            }

            // Deletions start asynchronously. Only tasks reported RUNNING are polled; anything
            // else counts as failed at once. A per-VM ApeException does not stop the loop, but any
            // other exception aborts the whole destroy.
            for (VirtualMachine virtualMachine : virtualMachineList) {
                try {
                    VmTask vmTask = deleteVmAsync(virtualMachine.getMetadata().getUuid(), virtualMachine.getStatus().getName(), dTemplateId, dTemplateName);
                    if (vmTask.getTaskStatus().equals(XpeTask.TaskStatus.RUNNING)) {
                        vmTaskIdList.add(vmTask.getTaskUuid());
                    } else {
                        failedVmsList.add(virtualMachine.getStatus().getName());
                        failedVms++;
                    }
                } catch (ApeException e) {
                    log.error("VM {} with VM Id {} failed to delete", virtualMachine.getStatus().getName(),
                            virtualMachine.getMetadata().getUuid());
                    log.error("Error Message : {}", e.getMessage());
                    failedVmsList.add(virtualMachine.getStatus().getName());
                    failedVms++;
                }
            }

            // Blocks until the started deletion tasks finish, so the statuses read below are
            // final.
            taskPoller(vmTaskIdList);

            for (String vmTaskId : vmTaskIdList) {
                VmTask vmTask = (VmTask) taskManager.getTask(vmTaskId);
                // A task with a null status is neither counted nor removed from the task map. A
                // task with any other status combination is removed without being counted.
                if (ObjectUtils.isNotEmpty(vmTask.getPrismCentralTaskStatus()) && ObjectUtils.isNotEmpty(vmTask.getTaskStatus())) {
                    if (vmTask.getPrismCentralTaskStatus().equals(XpeTask.PrismCentralTaskStatus.SUCCEEDED) && vmTask.getTaskStatus().equals(XpeTask.TaskStatus.COMPLETED)) {
                        // The template mapping is unregistered on every successful VM deletion,
                        // not once per template.
                        unregisterTemplateMapping(prismTemplateUuid, getClusterScopeFromTemplate(vmTemplateNutanix));
                        successfulVmsList.add(vmTask.getName());
                        successfulVms++;
                    } else if (vmTask.getPrismCentralTaskStatus().equals(XpeTask.PrismCentralTaskStatus.FAILED) && vmTask.getTaskStatus().equals(XpeTask.TaskStatus.COMPLETED)) {
                        failedVmsList.add(vmTask.getName());
                        failedVms++;
                    }
                    taskManager.getTaskMap().remove(vmTaskId);
                }
            }

            // Categories are removed only when no VM failed. Otherwise the task status is left as
            // built and only the lists are reported.
            if (failedVms == 0) {
                try {
                    boolean categoryCleanupSucceeded;
                    synchronized (categoryMutationLock) {
                        boolean detachedOwnerCategory = !retainSharedInternalParentVm
                                || detachTemplateOwnerCategoryFromInternalParentVm(vmTemplateNutanix, dTemplateId, dTemplateName, templateTask);
                        categoryCleanupSucceeded = deleteTemplateCategoryValues(dTemplateId, dTemplateName, prismTemplateUuid, clusterScope, retainSharedInternalParentVm, templateTask)
                                && deleteCategoryKey(dTemplateId, templateTask)
                                && detachedOwnerCategory;
                    }
                    if (categoryCleanupSucceeded) {
                        log.info("Destroy Template Task Completed successfully for Template. Id : {}, Name {}", dTemplateId, dTemplateName);
                        templateTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED).setTaskStatus(XpeTask.TaskStatus.COMPLETED);
                    } else {
                        log.error("Destroy Template Task Failed for Template. Id : {}, Name {}", dTemplateId, dTemplateName);
                        templateTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED).setTaskStatus(XpeTask.TaskStatus.COMPLETED);
                    }
                } catch (ApeException e) {
                    // A cleanup ApeException marks the task FAILED but still reaches the list and
                    // count update below.
                    templateTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED).setTaskStatus(XpeTask.TaskStatus.COMPLETED);
                }
            }

            templateTask.setSuccessfulVms(successfulVmsList).setSuccessfulVmsCount(successfulVms)
                    .setFailedVms(failedVmsList).setFailedVmsCount(failedVms);
            return templateTask;

        } catch (ApeException e) {
            templateTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED).setTaskStatus(XpeTask.TaskStatus.COMPLETED);
            return templateTask;
        } catch (Exception e) {
            templateTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED).setTaskStatus(XpeTask.TaskStatus.COMPLETED);
            return templateTask;
        }
    }

    /**
     * Passes false for preserveMappedInternalParentVm, so the stale-duplicate scan is skipped.
     */
    private boolean detachTemplateOwnerCategoryFromInternalParentVm(VmTemplateNutanix vmTemplateNutanix,
                                                                   String ownerTemplateId,
                                                                   String ownerTemplateName,
                                                                   TemplateTask templateTask) throws ApeException {
        // Detach the owner category without preserving the mapped internal parent VM.
        String ownerCategoryKey = getInternalParentOwnerCategoryKey(ownerTemplateId);
        return detachTemplateOwnerCategoryFromInternalParentVm(vmTemplateNutanix,
                ownerTemplateId,
                ownerTemplateName,
                ownerCategoryKey,
                templateTask,
                false);
    }

    /**
     * With preserve set, only unmapped duplicates carrying the owner category are cleaned and the
     * mapped VM is left untouched. Without it, only the mapped VM is processed.
     */
    private boolean detachTemplateOwnerCategoryFromInternalParentVm(VmTemplateNutanix vmTemplateNutanix,
                                                                   String ownerTemplateId,
                                                                   String ownerTemplateName,
                                                                   String ownerCategoryKey,
                                                                   TemplateTask templateTask,
                                                                   boolean preserveMappedInternalParentVm) throws ApeException {
        // Resolved once and used both to exclude the mapped VM from the stale set and as the
        // single target when not preserving.
        String mappedInternalParentVmUuid = getInternalParentVmUuidFromCacheOrPrism(vmTemplateNutanix);

        if (preserveMappedInternalParentVm) {
            // Cleanup only stale duplicates:
            //   1) scope+owner matches that are not the mapped ITVM
            //   2) owner-only matches that are not the mapped ITVM
            LinkedHashSet<String> staleInternalParentVmUuids = new LinkedHashSet<>();

            // A LinkedHashSet removes VMs matched by both queries and keeps scope-and-owner
            // matches ahead of owner-only ones.
            List<String> scopeAndOwnerCandidates =
                    getInternalParentVmUuidsByScopeAndOwner(vmTemplateNutanix, ownerCategoryKey);
            if (ObjectUtils.isNotEmpty(scopeAndOwnerCandidates)) {
                scopeAndOwnerCandidates.stream()
                        .filter(uuid -> ObjectUtils.isEmpty(mappedInternalParentVmUuid) || !uuid.equals(mappedInternalParentVmUuid))
                        .forEach(staleInternalParentVmUuids::add);
            }

            List<String> ownerOnlyCandidates = getInternalParentVmUuidsByOwner(vmTemplateNutanix, ownerCategoryKey);
            if (ObjectUtils.isNotEmpty(ownerOnlyCandidates)) {
                ownerOnlyCandidates.stream()
                        .filter(uuid -> ObjectUtils.isEmpty(mappedInternalParentVmUuid) || !uuid.equals(mappedInternalParentVmUuid))
                        .forEach(staleInternalParentVmUuids::add);
            }

            for (String staleInternalParentVmUuid : staleInternalParentVmUuids) {
                boolean cleanupSucceeded = detachOwnerCategoryAndDeleteIfLastOwner(staleInternalParentVmUuid,
                        ownerCategoryKey,
                        ownerTemplateId,
                        ownerTemplateName,
                        templateTask);
                // Stops at the first failed cleanup, so the remaining stale VMs are left as they
                // are.
                if (!cleanupSucceeded) {
                    return false;
                }
            }

            if (ObjectUtils.isNotEmpty(mappedInternalParentVmUuid)) {
                log.debug(
                        "Delete: preserving mapped internal parent VM {} for template {}. Cleaned stale candidate count={} (scopeMatchCount={}, ownerMatchCount={})",
                        mappedInternalParentVmUuid,
                        ownerTemplateId,
                        staleInternalParentVmUuids.size(),
                        scopeAndOwnerCandidates.size(),
                        ownerOnlyCandidates.size());
                // The mapped VM keeps its owner category.
                return true;
            }

            // With no mapping and no stale candidates, execution reaches the no-mapping check
            // below, which also returns true.
            if (ObjectUtils.isNotEmpty(staleInternalParentVmUuids)) {
                log.debug(
                        "Delete: no mapped internal parent VM for template {}. Cleaned stale candidate count={} (scopeMatchCount={}, ownerMatchCount={})",
                        ownerTemplateId,
                        staleInternalParentVmUuids.size(),
                        scopeAndOwnerCandidates.size(),
                        ownerOnlyCandidates.size());
                return true;
            }
        }

        // A template with no mapped internal parent VM counts as detached.
        if (ObjectUtils.isEmpty(mappedInternalParentVmUuid)) {
            log.debug("Delete: no internal parent VM mapping found for template {}. Skipping ITVM detach or delete.", ownerTemplateId);
            return true;
        }

        return detachOwnerCategoryAndDeleteIfLastOwner(mappedInternalParentVmUuid,
                ownerCategoryKey,
                ownerTemplateId,
                ownerTemplateName,
                templateTask);
    }

}

package com.solbevo.horizon.sg.xpe.lib.service;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solbevo.horizon.sg.xpe.lib.config.ApeRequests;
import com.solbevo.horizon.sg.xpe.lib.config.ConnectionManager;
import com.solbevo.horizon.sg.xpe.lib.config.CustomObjectMapper;
import com.solbevo.horizon.sg.xpe.lib.exceptions.ApeException;
import com.solbevo.horizon.sg.xpe.model.NutanixVmCustomization;
import com.solbevo.horizon.sg.xpe.model.TemplateTask;
import com.solbevo.horizon.sg.xpe.model.VirtualMachine.VirtualMachine;
import com.solbevo.horizon.sg.xpe.model.VmTask;
import com.solbevo.horizon.sg.xpe.model.XpeTask;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.VmTemplateNutanix;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.ObjectUtils;

@Slf4j
public class ApeServiceImplV4 {
    private final OkHttpClient okHttpClient;
    private final ApeRequests apeRequests;
    private final ConnectionManager connectionManager;

    ObjectMapper objectMapper = CustomObjectMapper.getInstance();

    /**
     * When useInternalParentVm is set, the clone source becomes the template's internal parent VM
     * (ITVM) instead of the template. A missing or unreadable ITVM is returned as a COMPLETED task
     * with Prism Central status FAILED, not thrown.
     */
    public VmTask cloneVirtualMachineTask(VmTemplateNutanix vmTemplateNutanix, NutanixVmCustomization nutanixVmCustomization, boolean useInternalParentVm) throws ApeException {
        if (useInternalParentVm) {
            String primaryTemplateUuid = getPrimaryTemplateUuid(vmTemplateNutanix);
            String clusterScope = getClusterScopeFromTemplate(vmTemplateNutanix);
            String parentVmUuid = getInternalParentVmUuidFromCacheOrPrism(vmTemplateNutanix);
            if (ObjectUtils.isEmpty(parentVmUuid)) {
                return VmTask.builder()
                        .taskStatus(XpeTask.TaskStatus.COMPLETED)
                        .prismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                        .errorMessage("V4: Internal parent VM mapping missing for template " + primaryTemplateUuid)
                        .vmOperation(VmTask.VmOperation.CLONE_VM)
                        .build();
            }
            VirtualMachine parentVm = getVirtualMachineById(parentVmUuid);
            // A mapped UUID whose VM has no metadata counts as a stale mapping. It is dropped and
            // resolved once more from Prism. There is only one retry, so a second miss falls
            // through to the failure below.
            if (ObjectUtils.isEmpty(parentVm) || ObjectUtils.isEmpty(parentVm.getMetadata())) {
                log.warn("V4: ITVM {} not found for template {}. Invalidating cache and retrying.", parentVmUuid, primaryTemplateUuid);
                unregisterTemplateMapping(primaryTemplateUuid, clusterScope);
                parentVmUuid = getInternalParentVmUuidFromCacheOrPrism(vmTemplateNutanix);
                if (ObjectUtils.isNotEmpty(parentVmUuid)) {
                    parentVm = getVirtualMachineById(parentVmUuid);
                }
            }
            // This check is repeated because the retry may produce no UUID, or a UUID whose VM is
            // also unreadable.
            if (ObjectUtils.isEmpty(parentVmUuid) || ObjectUtils.isEmpty(parentVm) || ObjectUtils.isEmpty(parentVm.getMetadata())) {
                return VmTask.builder()
                        .taskStatus(XpeTask.TaskStatus.COMPLETED)
                        .prismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                        .errorMessage("V4: Internal parent VM not found after refresh for template " + primaryTemplateUuid + ": " + parentVmUuid)
                        .vmOperation(VmTask.VmOperation.CLONE_VM)
                        .build();
            }
            // From here on, the HCS and H8 paths receive a template built from the parent VM UUID,
            // not the caller's template.
            vmTemplateNutanix = buildCloneSourceTemplate(vmTemplateNutanix, parentVmUuid);
        }
        if (isHcsDeployment()) {
            return cloneVirtualMachineTaskHcs(vmTemplateNutanix, nutanixVmCustomization);
        }
        return cloneVirtualMachineTaskH8(vmTemplateNutanix, nutanixVmCustomization);
    }

    public VmTask deployVirtualMachineTask(VmTemplateNutanix vmTemplateNutanix, NutanixVmCustomization nutanixVmCustomization) throws ApeException {
        return deployVirtualMachineTaskH8(vmTemplateNutanix, nutanixVmCustomization);
    }

    /**
     * Deploys the internal parent VM for the given template through deployVm().
     * Returns a failed task when there is no Prism Central connection or the deployment throws.
     */
    public VmTask deployInternalParentVm(VmTemplateNutanix vmTemplateNutanix, NutanixVmCustomization nutanixVmCustomization) throws ApeException {
        // Without a connection config the deploy is not attempted.
        if (ObjectUtils.isEmpty(connectionManager.getConnectionConfig())) {
            return VmTask.builder()
                    .taskStatus(XpeTask.TaskStatus.COMPLETED)
                    .prismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                    .errorMessage("Prism Central Connection Failed")
                    .vmOperation(VmTask.VmOperation.DEPLOY_VM)
                    .build();
        }

        try {
            return deployVm(vmTemplateNutanix, nutanixVmCustomization);
        } catch (ApeException e) {
            return VmTask.builder()
                    .taskStatus(XpeTask.TaskStatus.COMPLETED)
                    .prismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                    .errorMessage(resolveTaskErrorMessage(e, (VmTask) null))
                    .vmOperation(VmTask.VmOperation.DEPLOY_VM)
                    .build();
        }
    }

    /**
     * ITVM owner categories are recognised only by the "hcs_itvm_owner_" prefix. A null or empty
     * key is never one.
     */
    private boolean isInternalParentOwnerCategoryKey(String categoryKey) {
        return ObjectUtils.isNotEmpty(categoryKey)
                && categoryKey.startsWith("hcs_itvm_owner_");
    }

    /**
     * Removes the given category from the VM through the V4 disassociate-categories action.
     * Succeeds without a call when the category does not exist.
     */
    VmTask removeTemplateCategoryFromVmV4(String vmUuid, String vmName, String categoryKey) {
        // The task name joins the category key and the VM name with "_+_".
        String taskName = categoryKey + "_+_" + vmName;
        VmTask vmTask = VmTask.builder()
                .vmOperation(VmTask.VmOperation.REMOVE_CATEGORY)
                .taskIterationCounter(1)
                .name(taskName)
                .build();
        try {
            // If the category does not exist, nothing is left to remove, so the task succeeds
            // without an HTTP call.
            String catExtId = getCategoryExtId(categoryKey, "true");
            if (ObjectUtils.isEmpty(catExtId)) {
                vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED)
                        .setTaskStatus(XpeTask.TaskStatus.COMPLETED);
                return vmTask;
            }
            // The etag is read just before the POST and sent with it.
            String etag = getVirtualMachineEtagV4Api(vmUuid);
            String apiUrl = hostUrl() + vmmBase() + String.format("/ahv/config/vms/%s/$actions/disassociate-categories", vmUuid);
            Map<String, Object> body = Map.of("categories", List.of(Map.of("extId", catExtId)));
            String jsonBody = objectMapper.writeValueAsString(body);
            Request request = apeRequests.postRequests(apiUrl, jsonBody, etag);
            try (Response response = okHttpClient.newCall(request).execute()) {
                // Success also requires a body, because the task ext ID is read from it.
                if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
                    String taskUuid = extractTaskExtId(response);
                    return pollAndValidateTask(vmUuid, vmTask, taskUuid);
                } else {
                    return handleHttpError(response, vmTask);
                }
            }
        } catch (Exception e) {
            // Every exception, including JSON serialization, is turned into a failed task, so this
            // method does not throw.
            return failTask(vmTask, e);
        }
    }

    /**
     * This overload derives the owner key from the template ID and always runs without
     * preservation.
     */
    boolean detachTemplateOwnerCategoryFromInternalParentVm(VmTemplateNutanix vmTemplateNutanix,
                                                                     String ownerTemplateId,
                                                                     String ownerTemplateName,
                                                                     TemplateTask templateTask) throws ApeException {
        String ownerCategoryKey = getInternalParentOwnerCategoryKey(ownerTemplateId);
        return detachTemplateOwnerCategoryFromInternalParentVm(
                vmTemplateNutanix, ownerTemplateId, ownerTemplateName, ownerCategoryKey, templateTask, false);
    }

    boolean detachTemplateOwnerCategoryFromInternalParentVm(VmTemplateNutanix vmTemplateNutanix,
                                                                     String ownerTemplateId,
                                                                     String ownerTemplateName,
                                                                     String ownerCategoryKey,
                                                                     TemplateTask templateTask,
                                                                     boolean preserveMappedInternalParentVm) throws ApeException {
        String mappedInternalParentVmUuid = getInternalParentVmUuidFromCacheOrPrism(vmTemplateNutanix);
        // Preserve mode only cleans up ITVMs that carry this owner category but are not the mapped
        // one. Using a LinkedHashSet drops UUIDs found by both lookups and keeps the order in
        // which they were found.
        if (preserveMappedInternalParentVm) {
            LinkedHashSet<String> staleInternalParentVmUuids = new LinkedHashSet<>();
            List<String> scopeAndOwnerCandidates = getInternalParentVmUuidsByScopeAndOwner(vmTemplateNutanix, ownerCategoryKey);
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
            // The loop stops at the first failure. Candidates handled before it stay detached.
            for (String staleInternalParentVmUuid : staleInternalParentVmUuids) {
                if (!detachOwnerCategoryAndDeleteIfLastOwnerV4(
                        staleInternalParentVmUuid, ownerCategoryKey, ownerTemplateId, ownerTemplateName, templateTask)) {
                    return false;
                }
            }
            // Once a mapped ITVM exists, or any stale one was cleaned, the method returns here.
            // The full pass below runs in preserve mode only when both lookups found nothing, and
            // then it adds the lookup by template name.
            if (ObjectUtils.isNotEmpty(mappedInternalParentVmUuid)) {
                log.debug("V4 UnPrime: preserving mapped ITVM {} for template {}. Cleaned stale candidate count={}",
                        mappedInternalParentVmUuid,
                        ownerTemplateId,
                        staleInternalParentVmUuids.size());
                return true;
            }
            if (ObjectUtils.isNotEmpty(staleInternalParentVmUuids)) {
                log.debug("V4 UnPrime: no mapped ITVM for template {}. Cleaned stale candidate count={}",
                        ownerTemplateId,
                        staleInternalParentVmUuids.size());
                return true;
            }
        }
        // The mapped ITVM goes first, then owner matches, then name matches. The set removes
        // duplicates so no VM is detached twice.
        LinkedHashSet<String> itvmCandidates = new LinkedHashSet<>();
        if (ObjectUtils.isNotEmpty(mappedInternalParentVmUuid)) {
            itvmCandidates.add(mappedInternalParentVmUuid);
        }
        List<String> ownerCandidates = getInternalParentVmUuidsByOwner(vmTemplateNutanix, ownerCategoryKey);
        if (ObjectUtils.isNotEmpty(ownerCandidates)) {
            itvmCandidates.addAll(ownerCandidates);
        }
        String prismTemplateUuid = getPrimaryTemplateUuid(vmTemplateNutanix);
        String clusterScope = getClusterScopeFromTemplate(vmTemplateNutanix);
        List<String> nameCandidates = findInternalParentVmUuidsByName(prismTemplateUuid, clusterScope);
        if (ObjectUtils.isNotEmpty(nameCandidates)) {
            itvmCandidates.addAll(nameCandidates);
        }
        // Having no candidate at all is not an error.
        if (itvmCandidates.isEmpty()) {
            log.debug("V4: no ITVM candidates for template {}. Skipping detach.", ownerTemplateId);
            return true;
        }
        for (String itvmUuid : itvmCandidates) {
            if (!detachOwnerCategoryAndDeleteIfLastOwnerV4(itvmUuid, ownerCategoryKey, ownerTemplateId, ownerTemplateName, templateTask)) {
                return false;
            }
        }
        return true;
    }

    private boolean detachOwnerCategoryAndDeleteIfLastOwnerV4(String internalParentVmUuid,
                                                             String ownerCategoryKey,
                                                             String ownerTemplateId,
                                                             String ownerTemplateName,
                                                             TemplateTask templateTask) throws ApeException {
        VirtualMachine internalParentVm = getVirtualMachineById(internalParentVmUuid);
        // An ITVM that cannot be read is skipped and reported as success, so a VM that is already
        // gone does not fail the unprime.
        if (ObjectUtils.isEmpty(internalParentVm)
                || ObjectUtils.isEmpty(internalParentVm.getStatus())
                || ObjectUtils.isEmpty(internalParentVm.getStatus().getName())) {
            log.debug("V4: ITVM {} not readable. Skipping detach for template {}.", internalParentVmUuid, ownerTemplateId);
            return true;
        }
        // The "not applied" skip is only possible when the category's ext ID resolves. Otherwise
        // removal still runs, and removeTemplateCategoryFromVmV4 treats the missing category as
        // success.
        String ownerExtId = getCategoryExtId(ownerCategoryKey, "true");
        if (ObjectUtils.isNotEmpty(ownerExtId) && !vmHasCategoryExtId(internalParentVmUuid, ownerExtId)) {
            log.debug("V4: owner category {} not applied to ITVM {}. Skipping detach.", ownerCategoryKey, internalParentVmUuid);
            return true;
        }
        log.debug("V4: removing owner category {} from ITVM {} for template {}", ownerCategoryKey, internalParentVmUuid, ownerTemplateId);
        VmTask removeCatTask = removeTemplateCategoryFromVmV4(internalParentVmUuid, internalParentVm.getStatus().getName(), ownerCategoryKey);
        if (!isTaskSucceeded(removeCatTask)) {
            String err = ObjectUtils.isNotEmpty(removeCatTask.getErrorMessage())
                    ? removeCatTask.getErrorMessage()
                    : "V4: Failed to remove owner category from ITVM";
            log.warn("V4: failed to remove owner category {} from ITVM {}. Error: {}", ownerCategoryKey, internalParentVmUuid, err);
            templateTask.setErrorMessage(err);
            return false;
        }
        // -1 means the owner count could not be read. The VM is kept and true is returned, so an
        // unknown count never leads to a delete.
        long remainingOwners = countInternalParentOwnerCategoriesOnVmV4(internalParentVmUuid);
        if (remainingOwners == -1L) {
            log.warn("V4: unknown owner category count on ITVM {}; retain VM {}", internalParentVmUuid, internalParentVm.getStatus().getName());
            return true;
        }
        if (remainingOwners > 0L) {
            log.debug("V4: retaining shared ITVM {}. Remaining owner category count={}", internalParentVmUuid, remainingOwners);
            return true;
        }
        // The VM is read again after the category is removed, so the delete uses its current name.
        // If the VM is gone by now, there is nothing left to delete and the call succeeds.
        internalParentVm = getVirtualMachineById(internalParentVmUuid);
        if (ObjectUtils.isEmpty(internalParentVm)
                || ObjectUtils.isEmpty(internalParentVm.getStatus())
                || ObjectUtils.isEmpty(internalParentVm.getStatus().getName())) {
            return true;
        }
        String itvmName = internalParentVm.getStatus().getName();
        log.debug("V4: no remaining owners. Deleting ITVM {} ({})", itvmName, internalParentVmUuid);
        // A null result counts as a failed delete, the same as false.
        Boolean deleted = deleteVm(itvmName, internalParentVmUuid);
        if (!Boolean.TRUE.equals(deleted)) {
            log.warn("V4: ITVM delete failed for {} ({}) after last owner removal", itvmName, internalParentVmUuid);
            templateTask.setErrorMessage("V4: Failed to delete ITVM after last owner removal");
            return false;
        }
        return true;
    }

    public TemplateTask unPrimeDtemplateWithInternalParentVm(VmTemplateNutanix vmTemplateNutanix) {
        String templateId = vmTemplateNutanix.getId();
        String templateName = vmTemplateNutanix.getName();
        String prismTemplateId = getPrimaryTemplateUuid(vmTemplateNutanix);
        String clusterScope = getClusterScopeFromTemplate(vmTemplateNutanix);
        // The lock is keyed by Prism template UUID and cluster scope, so category changes for the
        // same template and scope run one at a time.
        Object mutexLock = getCategoryMutationLock(prismTemplateId, clusterScope);

        TemplateTask templateTask = TemplateTask.builder()
                .templateOperation(TemplateTask.TemplateOperation.UNPRIME)
                .id(templateName)
                .build();
        // The VM lists start empty rather than null.
        templateTask.setSuccessfulVms(new ArrayList<>())
                .setSuccessfulVmsCount(0)
                .setFailedVms(new ArrayList<>())
                .setFailedVmsCount(0);

        try {
            final boolean succeeded;
            synchronized (mutexLock) {
                // The owner key comes from the template's own ID, not from the Prism template UUID
                // used for the lock and the mapping.
                String ownerCategoryKey = getInternalParentOwnerCategoryKey(templateId);
                succeeded = detachTemplateOwnerCategoryFromInternalParentVm(
                        vmTemplateNutanix, templateId, templateName, ownerCategoryKey, templateTask, true);
            }
            // The mapping is unregistered outside the lock and even when detach returned false. It
            // is skipped only if detach threw.
            unregisterTemplateMapping(prismTemplateId, clusterScope);

            if (succeeded) {
                templateTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED)
                        .setTaskStatus(XpeTask.TaskStatus.COMPLETED);
            } else {
                templateTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                        .setTaskStatus(XpeTask.TaskStatus.COMPLETED);
            }
        } catch (Exception e) {
            templateTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                    .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                    .setErrorMessage(resolveTaskErrorMessage(e, templateTask));
        }
        return templateTask;
    }

    private TemplateTask fail(TemplateTask templateTask, String errorMessage) {
        templateTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                .setErrorMessage(errorMessage);
        return templateTask;
    }

    /**
     * A task succeeds only if it is COMPLETED and its Prism Central status is SUCCEEDED. A null
     * task counts as not succeeded.
     */
    private boolean isTaskSucceeded(VmTask vmTask) {
        return vmTask != null
                && XpeTask.TaskStatus.COMPLETED.equals(vmTask.getTaskStatus())
                && XpeTask.PrismCentralTaskStatus.SUCCEEDED.equals(vmTask.getPrismCentralTaskStatus());
    }
}

package com.solbevo.horizon.sg.xpe.lib.service;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.solbevo.horizon.sg.xpe.lib.config.ApeRequests;
import com.solbevo.horizon.sg.xpe.lib.config.ConnectionManager;
import com.solbevo.horizon.sg.xpe.lib.config.CustomObjectMapper;
import com.solbevo.horizon.sg.xpe.lib.exceptions.ApeException;
import com.solbevo.horizon.sg.xpe.model.NutanixVmCustomization;
import com.solbevo.horizon.sg.xpe.model.TemplateTask;
import com.solbevo.horizon.sg.xpe.model.VirtualMachine.VirtualMachine;
import com.solbevo.horizon.sg.xpe.model.VmTask;
import com.solbevo.horizon.sg.xpe.model.XpeTask;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.ImageConfigNutanix;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.NetworkConfigNutanix;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.ProviderConfigNutanix;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.ResourceContainerConfigNutanix;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.VmTemplateNutanix;
import com.vmware.vwsa.utils.LogHelper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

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
    /**
     * The cache is bounded at 500 entries. An evicted or missing entry only costs one Prism
     * listing on the next lookup.
     */
    private final Cache<String, String> internalParentVmCacheByKey = Caffeine.newBuilder().maximumSize(500).build();
    ObjectMapper objectMapper = CustomObjectMapper.getInstance();

    /**
     * Resolve internal parent VM uuid from mapping cache and fallback to Prism listing.
     */
    public String getInternalParentVmUuidFromCacheOrPrism(VmTemplateNutanix sourceTemplate) throws ApeException {
        String primaryTemplateUuid = getPrimaryTemplateUuid(sourceTemplate);
        // Without a template uuid there is no key and no expected name, so the lookup stops before
        // touching the cache or Prism.
        if (ObjectUtils.isEmpty(primaryTemplateUuid)) {
            return null;
        }
        String clusterScope = getClusterScopeFromTemplate(sourceTemplate);
        // Entries are keyed by template uuid plus cluster scope, so one template can map to a
        // different parent VM in each cluster.
        String key = getInternalParentVmKey(primaryTemplateUuid, clusterScope);
        String cached = internalParentVmCacheByKey.getIfPresent(key);
        if (ObjectUtils.isNotEmpty(cached)) {
            return cached;
        }

        String scopedTemplateValue = getInternalParentScopeCategoryValue(primaryTemplateUuid, clusterScope);
        String catExtId = getCategoryExtId("hcs_itvm_scope", scopedTemplateValue);
        // If the scope category does not exist yet, no VM can carry it, so the full VM listing is
        // skipped.
        if (ObjectUtils.isEmpty(catExtId)) {
            return null;
        }

        String expectedItvmName = getInternalParentVmName(primaryTemplateUuid);
        try {
            int page = 0;
            int limit = 100;
            int total = Integer.MAX_VALUE;
            // The total starts at Integer.MAX_VALUE so the first page is always requested. After
            // that, the reported total decides when to stop. For example, with a total of 250 and
            // a limit of 100, pages 0, 1 and 2 are fetched, and the loop stops once 300 is
            // reached.
            while (page * limit < total) {
                String apiUrl = hostUrl() + vmmBase() + "/ahv/config/vms"
                        + String.format("?$page=%d&$limit=%d", page, limit);
                Request request = apeRequests.getRequests(apiUrl);
                try (Response response = okHttpClient.newCall(request).execute()) {
                    // A failed or empty HTTP response ends the search quietly, and the method
                    // returns null. Only exceptions, including JSON parse errors, become an
                    // ApeException.
                    if (!response.isSuccessful() || ObjectUtils.isEmpty(response.body())) {
                        break;
                    }
                    JsonNode json = objectMapper.readTree(response.body().string());
                    // asInt(total) keeps the previous total when the metadata field is absent. In
                    // that case only an empty page or a failed response ends the loop.
                    total = json.path("metadata").path("totalAvailableResults").asInt(total);
                    JsonNode dataNode = json.path("data");
                    if (!dataNode.isArray() || dataNode.size() == 0) {
                        break;
                    }
                    // The first VM that carries the scope category and has the expected name wins.
                    // Its uuid is cached, so later calls skip the listing.
                    for (JsonNode vmNode : dataNode) {
                        JsonNode cats = vmNode.path("categories");
                        boolean hasScope = false;
                        if (cats.isArray()) {
                            for (JsonNode cat : cats) {
                                // A category without an extId reads as null, which never equals
                                // catExtId.
                                if (catExtId.equals(cat.path("extId").asText(null))) {
                                    hasScope = true;
                                    break;
                                }
                            }
                        }
                        if (!hasScope) {
                            continue;
                        }
                        // A VM without a name reads as an empty string and is skipped as a
                        // mismatch.
                        String vmName = vmNode.path("name").asText("");
                        if (!expectedItvmName.equals(vmName)) {
                            continue;
                        }
                        String vmUuid = vmNode.path("extId").asText(null);
                        if (ObjectUtils.isNotEmpty(vmUuid)) {
                            registerInternalParentVmMapping(primaryTemplateUuid, clusterScope, vmUuid);
                            return vmUuid;
                        }
                    }
                    page++;
                }
            }
        } catch (Exception e) {
            throw new ApeException("V4: Failed resolving ITVM UUID for template " + primaryTemplateUuid + ": "
                    + LogHelper.getCause(e));
        }
        return null;
    }

    private List<String> findInternalParentVmUuidsByName(String prismTemplateUuid, String clusterScope)
            throws ApeException {
        if (ObjectUtils.isEmpty(prismTemplateUuid)) {
            return Collections.emptyList();
        }

        String expectedItvmName = getInternalParentVmName(prismTemplateUuid);
        // The set removes duplicates across pages while keeping server order.
        LinkedHashSet<String> matchedVmUuids = new LinkedHashSet<>();
        try {
            int page = 0;
            int limit = 100;
            int total = Integer.MAX_VALUE;
            while (page * limit < total) {
                // The server-side name filter narrows the listing. The cluster match below is
                // still checked client-side.
                String filter = String.format("?$filter=name eq '%s'&$page=%d&$limit=%d", expectedItvmName, page,
                        limit);
                String apiUrl = hostUrl() + vmmBase() + "/ahv/config/vms" + filter;
                Request request = apeRequests.getRequests(apiUrl);
                try (Response response = okHttpClient.newCall(request).execute()) {
                    if (!response.isSuccessful() || ObjectUtils.isEmpty(response.body())) {
                        break;
                    }

                    JsonNode json = objectMapper.readTree(response.body().string());
                    total = json.path("metadata").path("totalAvailableResults").asInt(total);
                    JsonNode dataNode = json.path("data");
                    if (!dataNode.isArray() || dataNode.size() == 0) {
                        break;
                    }

                    for (JsonNode vmNode : dataNode) {
                        String vmUuid = vmNode.path("extId").asText(null);
                        if (ObjectUtils.isEmpty(vmUuid)) {
                            continue;
                        }
                        // A VM without a cluster extId only matches when clusterScope is exactly
                        // "__default_cluster__".
                        String vmCluster = vmNode.path("cluster").path("extId").asText("__default_cluster__");
                        if (!clusterScope.equals(vmCluster)) {
                            continue;
                        }
                        matchedVmUuids.add(vmUuid);
                    }
                    page++;
                }
            }
        } catch (Exception e) {
            throw new ApeException(String.format("V4: Failed to resolve internal parent VM by name %s: %s",
                    expectedItvmName, LogHelper.getCause(e)));
        }
        return new ArrayList<>(matchedVmUuids);
    }

    /**
     * Candidates are collected in two passes. The first takes name matches that also carry the
     * scope category. The second takes VMs tagged with the scope category whose name and cluster
     * match. Name matches come first in the result, and no uuid appears twice.
     */
    private List<String> getInternalParentVmUuidsByScopeAndOwner(VmTemplateNutanix sourceTemplate,
                                                                  String ownerCategoryKey)
            throws ApeException {
        String templateId = getPrimaryTemplateUuid(sourceTemplate);
        if (ObjectUtils.isEmpty(sourceTemplate) || ObjectUtils.isEmpty(templateId)) {
            return Collections.emptyList();
        }

        if (ObjectUtils.isEmpty(this.connectionManager.getConnectionConfig())) {
            throw new ApeException("Prism Central Connection Failed");
        }

        String clusterScope = getClusterScopeFromTemplate(sourceTemplate);
        String scopedTemplateValue = getInternalParentScopeCategoryValue(templateId, clusterScope);
        String scopeExtId = getCategoryExtId("hcs_itvm_scope", scopedTemplateValue);
        String ownerExtId = getCategoryExtId(ownerCategoryKey, "true");
        if (ObjectUtils.isEmpty(scopeExtId)) {
            return Collections.emptyList();
        }

        LinkedHashSet<String> matchedVmUuids = new LinkedHashSet<>();
        try {
            for (String vmUuid : findInternalParentVmUuidsByName(templateId, clusterScope)) {
                if (!vmHasCategoryExtId(vmUuid, scopeExtId)) {
                    continue;
                }
                // When the owner category cannot be resolved, the owner check is skipped rather
                // than rejecting every candidate.
                if (!ObjectUtils.isEmpty(ownerExtId) && !vmHasCategoryExtId(vmUuid, ownerExtId)) {
                    continue;
                }
                matchedVmUuids.add(vmUuid);
            }

            for (String vmUuid : listVmExtIdsWithCategoryExtIdV4(scopeExtId)) {
                if (matchedVmUuids.contains(vmUuid)) {
                    continue;
                }
                VirtualMachine vm = getVirtualMachineById(vmUuid);
                if (ObjectUtils.isEmpty(vm) || ObjectUtils.isEmpty(vm.getStatus())) {
                    continue;
                }
                if (!isInternalParentVmName(vm.getStatus().getName(), templateId)) {
                    continue;
                }
                if (!clusterScope.equals(getClusterScopeFromVm(vm))) {
                    continue;
                }
                if (ObjectUtils.isNotEmpty(ownerExtId) && !vmHasCategoryExtId(vmUuid, ownerExtId)) {
                    continue;
                }
                matchedVmUuids.add(vmUuid);
            }
        } catch (Exception e) {
            throw new ApeException(String.format(
                    "V4: Failed to resolve internal parent VM candidates for template %s and cluster %s: %s",
                    templateId, clusterScope, LogHelper.getCause(e)));
        }
        return new ArrayList<>(matchedVmUuids);
    }

    /**
     * This matches any VM in the same cluster that has the owner category set to "true" and a name
     * ending in "_itvm", regardless of template id.
     */
    private List<String> getInternalParentVmUuidsByOwner(VmTemplateNutanix sourceTemplate, String ownerCategoryKey)
            throws ApeException {
        if (ObjectUtils.isEmpty(sourceTemplate) || ObjectUtils.isEmpty(ownerCategoryKey)) {
            return Collections.emptyList();
        }
        if (ObjectUtils.isEmpty(this.connectionManager.getConnectionConfig())) {
            throw new ApeException("Prism Central Connection Failed");
        }

        String clusterScope = getClusterScopeFromTemplate(sourceTemplate);
        String ownerExtId = getCategoryExtId(ownerCategoryKey, "true");
        if (ObjectUtils.isEmpty(ownerExtId)) {
            return Collections.emptyList();
        }
        LinkedHashSet<String> matchedVmUuids = new LinkedHashSet<>();
        try {
            for (String vmUuid : listVmExtIdsWithCategoryExtIdV4(ownerExtId)) {
                VirtualMachine vm = getVirtualMachineById(vmUuid);
                if (ObjectUtils.isEmpty(vm) || ObjectUtils.isEmpty(vm.getStatus())) {
                    continue;
                }
                String vmName = vm.getStatus().getName();
                if (ObjectUtils.isEmpty(vmName) || !vmName.endsWith("_itvm")) {
                    continue;
                }
                if (!clusterScope.equals(getClusterScopeFromVm(vm))) {
                    continue;
                }
                matchedVmUuids.add(vmUuid);
            }
        } catch (Exception e) {
            throw new ApeException(String.format(
                    "V4: Failed to resolve internal parent VM candidates by owner for cluster %s: %s",
                    clusterScope, LogHelper.getCause(e)));
        }
        return new ArrayList<>(matchedVmUuids);
    }

    /**
     * This builds a new template with the source fields copied, but with the image id replaced by
     * the parent VM uuid. The provider, container and network casts assume Nutanix config types.
     */
    private VmTemplateNutanix buildCloneSourceTemplate(VmTemplateNutanix sourceTemplate, String parentVmUuid) {
        VmTemplateNutanix cloneSource = new VmTemplateNutanix();
        cloneSource.setId(sourceTemplate.getId());
        cloneSource.setOrgId(sourceTemplate.getOrgId());
        cloneSource.setName(sourceTemplate.getName());
        cloneSource.setProvider((ProviderConfigNutanix) sourceTemplate.getProvider());
        cloneSource.setContainer((ResourceContainerConfigNutanix) sourceTemplate.getContainer());
        cloneSource.setNetwork((NetworkConfigNutanix) sourceTemplate.getNetwork());
        cloneSource.setVmSpec(sourceTemplate.getVmSpec());
        // The clone source image points at the internal parent VM.
        ImageConfigNutanix imageConfigNutanix = new ImageConfigNutanix();
        imageConfigNutanix.setId(parentVmUuid);
        // The version id is carried over only when the source has an image; otherwise it stays
        // unset.
        if (ObjectUtils.isNotEmpty(sourceTemplate.getImage())) {
            imageConfigNutanix.setVersionId(sourceTemplate.getImage().getVersionId());
        }
        cloneSource.setImage(imageConfigNutanix);
        return cloneSource;
    }

    /**
     * Lookup failures are logged and returned as null, the same result as "no parent VM found".
     */
    public VmTemplateNutanix getCloneSourceTemplateForInternalParent(VmTemplateNutanix sourceTemplate) {
        String itvmUuid;
        try {
            itvmUuid = getInternalParentVmUuidFromCacheOrPrism(sourceTemplate);
        } catch (ApeException e) {
            log.warn("V4: Failed to resolve ITVM mapping for template {}: {}",
                    sourceTemplate != null ? sourceTemplate.getId() : null, LogHelper.getCause(e));
            return null;
        }
        if (ObjectUtils.isEmpty(itvmUuid)) {
            return null;
        }
        return buildCloneSourceTemplate(sourceTemplate, itvmUuid);
    }

    /**
     * Prepare template and ensure one internal parent VM per cluster scope.
     */
    public TemplateTask prepareDtemplateWithInternalParentVm(VmTemplateNutanix vmTemplateNutanix) throws ApeException {
        TemplateTask templateTask = prepareDtemplate(vmTemplateNutanix);
        // The internal parent VM is handled only after the template prepare has both succeeded in
        // Prism Central and completed. Otherwise the task is returned unchanged.
        if (templateTask.getPrismCentralTaskStatus() != XpeTask.PrismCentralTaskStatus.SUCCEEDED
                || templateTask.getTaskStatus() != XpeTask.TaskStatus.COMPLETED) {
            return templateTask;
        }

        String horizonTemplateId = vmTemplateNutanix.getId();
        String prismTemplateUuid = getPrimaryTemplateUuid(vmTemplateNutanix);
        String clusterScope = getClusterScopeFromTemplate(vmTemplateNutanix);
        String internalParentVmName = getInternalParentVmName(prismTemplateUuid);
        // The lock is per template uuid and cluster scope. It serializes reuse-or-create so that
        // concurrent prepares in this process do not deploy two parent VMs for one scope.
        Object mutexLock = getCategoryMutationLock(prismTemplateUuid, clusterScope);
        String scopedTemplateValue = getInternalParentScopeCategoryValue(prismTemplateUuid, clusterScope);
        String ownerCategoryKey = getInternalParentOwnerCategoryKey(horizonTemplateId);

        String createdItvmUuid = null;
        try {
            synchronized (mutexLock) {
                // This separate task is passed to createCategory, so templateTask changes only
                // through fail or a successful return.
                TemplateTask tmpTask = TemplateTask.builder()
                        .templateOperation(TemplateTask.TemplateOperation.PREPARE)
                        .id(prismTemplateUuid)
                        .build();

                // Ensure both the scope and the owner category exist.
                if (!createCategory("hcs_itvm_scope", scopedTemplateValue, tmpTask)) {
                    return fail(templateTask, "V4: Failed to create HCS ITVM scope category");
                }
                if (!createCategory(ownerCategoryKey, "true", tmpTask)) {
                    return fail(templateTask, "V4: Failed to create HCS ITVM owner category");
                }

                // Reuse an existing ITVM and make sure both owner and scope categories are attached.
                String existingItvmUuid = getInternalParentVmUuidFromCacheOrPrism(vmTemplateNutanix);
                if (ObjectUtils.isNotEmpty(existingItvmUuid)) {
                    VirtualMachine existingItvm = getVirtualMachineById(existingItvmUuid);
                    // A VM without metadata is treated as gone, and the code falls through to
                    // redeploy.
                    if (ObjectUtils.isNotEmpty(existingItvm) && ObjectUtils.isNotEmpty(existingItvm.getMetadata())) {
                        // Both categories are attached again on reuse, so a parent VM found
                        // through the cache or by name ends up with both the owner and the scope
                        // tag.
                        VmTask ownerTask = addVMToCategoryInternal(internalParentVmName, existingItvmUuid, ownerCategoryKey, "true");
                        if (!isTaskSucceeded(ownerTask)) {
                            return fail(templateTask, ownerTask.getErrorMessage());
                        }
                        VmTask scopeTask = addVMToCategoryInternal(internalParentVmName, existingItvmUuid, "hcs_itvm_scope", scopedTemplateValue);
                        if (!isTaskSucceeded(scopeTask)) {
                            return fail(templateTask, scopeTask.getErrorMessage());
                        }
                        // The mapping is refreshed so later clone lookups hit the cache.
                        registerInternalParentVmMapping(prismTemplateUuid, clusterScope, existingItvmUuid);
                        log.info("V4: Reusing existing ITVM {} for template {}", existingItvmUuid, prismTemplateUuid);
                        return templateTask;
                    }

                    // The mapped VM no longer exists; drop the stale mapping and deploy a new ITVM.
                    unregisterTemplateMapping(prismTemplateUuid, clusterScope);
                }

                NutanixVmCustomization itvmCustomization = new NutanixVmCustomization();
                itvmCustomization.setVmId(internalParentVmName);
                VmTask deployTask = deployInternalParentVm(vmTemplateNutanix, itvmCustomization);
                // Both success and a VM id are required, because the id is needed to attach the
                // categories.
                if (!isTaskSucceeded(deployTask) || ObjectUtils.isEmpty(deployTask.getId())) {
                    String err = ObjectUtils.isNotEmpty(deployTask.getErrorMessage())
                            ? deployTask.getErrorMessage()
                            : "V4: Failed to deploy ITVM for template " + vmTemplateNutanix.getId();
                    return fail(templateTask, err);
                }
                createdItvmUuid = deployTask.getId();

                // Owner is attached before scope. If either fails, the deployed VM is left in
                // place and the failed task is returned.
                VmTask ownerTask = addVMToCategoryInternal(internalParentVmName, createdItvmUuid, ownerCategoryKey, "true");
                if (!isTaskSucceeded(ownerTask)) {
                    return fail(templateTask, ObjectUtils.isNotEmpty(ownerTask.getErrorMessage())
                            ? ownerTask.getErrorMessage() : "V4: Failed to add ITVM owner category");
                }

                VmTask scopeTask = addVMToCategoryInternal(internalParentVmName, createdItvmUuid, "hcs_itvm_scope", scopedTemplateValue);
                if (!isTaskSucceeded(scopeTask)) {
                    return fail(templateTask, ObjectUtils.isNotEmpty(scopeTask.getErrorMessage())
                            ? scopeTask.getErrorMessage() : "V4: Failed to add ITVM scope category");
                }
                // The mapping is registered only after both categories are attached.
                registerInternalParentVmMapping(prismTemplateUuid, clusterScope, createdItvmUuid);
                log.info("V4: Created ITVM {} for template {}", createdItvmUuid, prismTemplateUuid);
                return templateTask;
            }
        } catch (ApeException e) {
            return fail(templateTask, resolveTaskErrorMessage(e, templateTask));
        } catch (Exception e) {
            return fail(templateTask, resolveTaskErrorMessage(e, templateTask));
        }
    }

    /**
     * Delete template while retaining the shared internal parent VM, then drop its mapping.
     */
    public TemplateTask deleteDtemplateWithInternalParentVm(VmTemplateNutanix vmTemplateNutanix) throws ApeException {
        String primaryTemplateId = getPrimaryTemplateUuid(vmTemplateNutanix);
        String clusterScope = getClusterScopeFromTemplate(vmTemplateNutanix);
        log.debug("V4 Delete HCS flow start: templateId={}, templateName={}, clusterScope={}",
                primaryTemplateId, vmTemplateNutanix.getName(), clusterScope);
        TemplateTask templateTask = deleteDtemplateInternal(vmTemplateNutanix, true);
        // The mapping is dropped whatever the delete task's outcome. The next lookup then goes to
        // Prism instead of the cache.
        unregisterTemplateMapping(primaryTemplateId, clusterScope);
        log.debug("V4 Delete HCS flow end: prismStatus={}, taskStatus={}, error={}",
                templateTask.getPrismCentralTaskStatus(), templateTask.getTaskStatus(),
                templateTask.getErrorMessage());
        return templateTask;
    }

    /**
     * Clone a VM without using the internal parent VM as source.
     */
    public VmTask cloneVirtualMachineTask(VmTemplateNutanix vmTemplateNutanix, NutanixVmCustomization nutanixVmCustomization) throws ApeException {
        return cloneVirtualMachineTask(vmTemplateNutanix, nutanixVmCustomization, false);
    }

}

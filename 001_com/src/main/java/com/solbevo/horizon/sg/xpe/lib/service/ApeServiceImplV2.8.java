package com.solbevo.horizon.sg.xpe.lib.service;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.solbevo.horizon.sg.xpe.lib.config.ApeRequests;
import com.solbevo.horizon.sg.xpe.lib.config.ConnectionManager;
import com.solbevo.horizon.sg.xpe.lib.config.CustomObjectMapper;
import com.solbevo.horizon.sg.xpe.lib.exceptions.ApeException;
import com.solbevo.horizon.sg.xpe.lib.model.CategoryQuery;
import com.solbevo.horizon.sg.xpe.lib.model.CategoryResult;
import com.solbevo.horizon.sg.xpe.lib.utils.Constants;
import com.solbevo.horizon.sg.xpe.lib.utils.V3Api;
import com.solbevo.horizon.sg.xpe.model.Template.Template;
import com.solbevo.horizon.sg.xpe.model.VirtualMachine.VirtualMachine;
import com.solbevo.horizon.sg.xpe.model.VmTask;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.VmTemplateNutanix;
import com.vmware.vwsa.utils.LogHelper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Client for Prism Central template, VM and category lookups. Template and parent VM caches hold
 * at most 1000 entries each and have no expiry, so an entry is served until size-based eviction
 * removes it.
 */
@Slf4j
public class ApeServiceImplV2 implements ApeServiceV2 {

    private final OkHttpClient okHttpClient;
    private final ApeRequests apeRequests;
    private final ConnectionManager connectionManager;
    ObjectMapper objectMapper = CustomObjectMapper.getInstance();
    private final Cache<String, VirtualMachine> parentVmCacheByUuid = Caffeine.newBuilder()
            .maximumSize(1000).build();

    private final Cache<String, Template> templateCacheById = Caffeine.newBuilder()
            .maximumSize(1000).build();

    /**
     * Fetches one page and then recurses for the next, appending into the caller's list, which is
     * also returned. Each page adds one stack frame. With pageLimit 100 and 250 templates
     * available, the list grows to 100, 200 and 250, then stops because 250 is not greater than
     * 250. Any failure is rethrown as ApeException carrying only the message.
     */
    public List<Template> getAllTemplates(int totalTemplates, int currTemplateCount, int pageNumber, int pageLimit, List<Template> templates) throws ApeException {
        try {
            log.info("Fetching Templates from Prism Central with Page Number: {}, Page Limit: {}", pageNumber, pageLimit);

            String apiUrl = String.format(String.format("%s:%s%s", connectionManager.getConnectionConfig().getUrl(), V3Api.PRISM_CENTRAL_PORT, "/api/vmm/v4.0/content/templates"));
            apiUrl = apiUrl + apeRequests.buildQueryParams(pageNumber, pageLimit);
            Request request = apeRequests.getRequests(apiUrl);

            try (Response response = okHttpClient.newCall(request).execute()) {
                if (!response.isSuccessful() || !ObjectUtils.isNotEmpty(response.body())) {
                    String errorMessage = String.format("Request to fetch templates was not successful. Response Code: %s, Response Message: %s, " + "Response Body: %s", response.code(), response.message(), response.body().toString());
                    log.error(errorMessage);
                    throw new ApeException(errorMessage);
                }


                JsonNode json = objectMapper.readTree(response.body().string());

                // When "data" is absent or empty nothing is appended, and paging is decided by the
                // metadata total alone.
                if (ObjectUtils.isNotEmpty(json.get("data"))) {
                    List<Template> receivedTemplates = objectMapper.readValue(json.get("data").toString(), new TypeReference<List<Template>>() {
                    });
                    log.trace("Received Templates: {}", receivedTemplates);
                    int beforeAdd = templates.size();
                    templates.addAll(receivedTemplates);
                    int afterAdd = templates.size();

                    // Stop condition for a page that contributes nothing. Without it, a server
                    // that keeps reporting a larger total would be asked for further pages
                    // forever.
                    if (receivedTemplates.isEmpty() || beforeAdd == afterAdd) {
                        log.warn("No new templates received or added. Breaking pagination to avoid infinite loop. Current size: {}", templates.size());
                        return templates;
                    }
                }

                // The total from the latest page replaces the value passed in. Without metadata,
                // the caller's total is kept for the comparison below.
                if (ObjectUtils.isNotEmpty(json.get("metadata"))) {
                    totalTemplates = json.get("metadata").get("totalAvailableResults").asInt();
                }

                if (totalTemplates > templates.size()) {
                    log.info("Total Templates fetched: {}, Total Templates Available: {}", templates.size(), totalTemplates);
                    log.info("Calling again with pageNumber: {}, pageLimit: {} to fetch more templates", pageNumber + 1, pageLimit);
                    // Only the page number advances. currTemplateCount is passed on with the
                    // running list size added.
                    return getAllTemplates(totalTemplates, currTemplateCount + templates.size(), pageNumber + 1, pageLimit, templates);
                }
            }

            return templates;
        } catch (Exception e) {
            throw new ApeException(e.getMessage());
        }
    }

    public Template getTemplateById(String templateId) throws ApeException {
        Template template = new Template();
        try {
            log.info("Fetching Template with ID: {}", templateId);

            String apiUrl = String.format(String.format("%s:%s%s%s",
                    connectionManager.getConnectionConfig().getUrl(),
                    V3Api.PRISM_CENTRAL_PORT,
                    "/api/vmm/v4.0",
                    String.format("/content/templates/%s", templateId)));


            Request request = apeRequests.getRequests(apiUrl);
            try (Response response = okHttpClient.newCall(request).execute()) {
                if (!response.isSuccessful() || !ObjectUtils.isNotEmpty(response.body())) {
                    String errorMessage = String.format("Request was not successful. Response Code: %s, Response Message: %s",
                            response.code(), response.message());
                    log.error(errorMessage);
                    throw new ApeException(errorMessage);
                }
                // A response without a "data" field fails here and reaches the caller as an
                // ApeException.
                JsonNode json = objectMapper.readTree(response.body().string());

                template = objectMapper.readValue(json.get("data").toString(), Template.class);
            }

            return template;
        } catch (Exception e) {
            throw new ApeException(e.getMessage());
        }
    }

    /**
     * Only non-empty results are cached, so a miss is retried against Prism Central on every call.
     */
    private Template getCachedTemplateById(String templateId) throws ApeException {
        final Template cachedTemplate = templateCacheById.getIfPresent(templateId);
        if (ObjectUtils.isNotEmpty(cachedTemplate)) {
            log.info("Template cache hit for Template ID: {}", templateId);
            return cachedTemplate;
        }

        log.info("Template cache miss for Template ID: {}. Fetching from Prism Central.", templateId);
        final Template fetchedTemplate = getTemplateById(templateId);
        if (ObjectUtils.isNotEmpty(fetchedTemplate)) {
            templateCacheById.put(templateId, fetchedTemplate);
        }
        return fetchedTemplate;
    }

    /**
     * Same cache-or-fetch pattern as templates, keyed by parent VM UUID. The vmTask is used only
     * on a cache miss.
     */
    private VirtualMachine getParentVirtualMachineForClone(String parentVmUuid, VmTask vmTask) {
        final VirtualMachine cachedParentVm = parentVmCacheByUuid.getIfPresent(parentVmUuid);
        if (ObjectUtils.isNotEmpty(cachedParentVm)) {
            log.info("Parent VM cache hit for Parent VM UUID: {}", parentVmUuid);
            return cachedParentVm;
        }

        log.info("Parent VM cache miss for Parent VM UUID: {}. Fetching from Prism Central.", parentVmUuid);
        final VirtualMachine parentVm = getVirtualMachineById(parentVmUuid, vmTask);
        if (ObjectUtils.isNotEmpty(parentVm)) {
            parentVmCacheByUuid.put(parentVmUuid, parentVm);
        }
        return parentVm;
    }

    /**
     * Internal parent VM naming rule. Template "t1" gives "t1_itvm". The owner lookup below
     * filters on the "_itvm" suffix alone.
     */
    private String getInternalParentVmName(String templateId) {
        return templateId + "_itvm";
    }

    /**
     * Prefers the template's image id and falls back to the template's own id. Returns null only
     * when the template itself is null.
     */
    private String getPrimaryTemplateUuid(VmTemplateNutanix vmTemplateNutanix) {
        if (ObjectUtils.isNotEmpty(vmTemplateNutanix)
                && ObjectUtils.isNotEmpty(vmTemplateNutanix.getImage())
                && ObjectUtils.isNotEmpty(vmTemplateNutanix.getImage().getId())) {
            return vmTemplateNutanix.getImage().getId();
        }
        return vmTemplateNutanix != null ? vmTemplateNutanix.getId() : null;
    }


    /**
     * Example: template "t1" in cluster "c1" gives "t1::c1". A null scope yields "t1::null".
     */
    private String getScopedTemplateKey(String templateId, String clusterScope) {
        return templateId + "::" + clusterScope;
    }

    /**
     * Example: template "t1" gives "hcs_itvm_owner_t1". The prefix must stay in step with
     * isInternalParentOwnerCategoryKey.
     */
    private String getInternalParentOwnerCategoryKey(String templateId) {
        return "hcs_itvm_owner_" + templateId;
    }

    private boolean isInternalParentOwnerCategoryKey(String categoryKey) {
        return ObjectUtils.isNotEmpty(categoryKey)
                && categoryKey.startsWith("hcs_itvm_owner_");
    }

    /**
     * Example: "internal_parent_vm_uuid:t1::c1".
     */
    private String getInternalParentVmKey(String templateId, String clusterScope) {
        return "internal_parent_vm_uuid:" + getScopedTemplateKey(templateId, clusterScope);
    }

    /**
     * Asks for a single group member, since only existence matters. Any failure, including a
     * non-success response, is logged or ignored and reported as false, so callers cannot tell an
     * error from "no VM".
     */
    private boolean hasAppliedVmForCategory(String categoryKey, String categoryValue) {
        String apiUrl = String.format(
                String.format("%s:%s%s%s", connectionManager.getConnectionConfig().getUrl(),
                        V3Api.PRISM_CENTRAL_PORT, "/api/nutanix/v3",
                        "/category/query"));
        try {
            CategoryQuery.CategoryFilter categoryFilter = CategoryQuery.CategoryFilter.builder()
                    .type("CATEGORIES_MATCH_ANY")
                    .params(Map.of(categoryKey, List.of(categoryValue)))
                    .build();

            // A member count of 1 at offset 0 keeps the response to at most one VM reference.
            CategoryQuery categoryQuery = CategoryQuery.builder()
                    .usage_type("APPLIED_TO")
                    .group_member_count(1)
                    .group_member_offset(0)
                    .category_filter(categoryFilter)
                    .build();

            String categoryPayload = objectMapper.writeValueAsString(categoryQuery);
            Request request = apeRequests.postRequests(apiUrl, categoryPayload);

            try (Response response = okHttpClient.newCall(request).execute()) {
                if (!response.isSuccessful() || ObjectUtils.isEmpty(response.body())) {
                    return false;
                }

                JsonNode json = objectMapper.readTree(response.body().string());
                JsonNode resultsNode = json.get("results");

                if (ObjectUtils.isEmpty(resultsNode) || !resultsNode.isArray() || resultsNode.isEmpty()) {
                    return false;
                }

                for (JsonNode resultNode : resultsNode) {
                    CategoryResult.Result result = objectMapper.readValue(resultNode.toString(),
                            new TypeReference<CategoryResult.Result>() {
                            });
                    if ("vm".equals(result.getKind())
                            && !ObjectUtils.isEmpty(result.getKind_reference_list())) {
                        // The first VM reference found is enough to answer true.
                        for (CategoryResult.Result.KindReference kindReference : result.getKind_reference_list()) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.warn("Failed checking category membership for key {} value {}: {}", categoryKey, categoryValue,
                    LogHelper.getCause(e));
        }
        return false;
    }

    /**
     * Pages through VMs tagged with the scope category value for this template and cluster. The
     * first VM whose name passes isInternalParentVmName is registered and returned. A failed
     * request, an empty result or a short page gives null; only exceptions are rethrown as
     * ApeException.
     */
    private String resolveAndCacheInternalParentVmUuid(VmTemplateNutanix sourceTemplate) throws ApeException {
        final String templateId = getPrimaryTemplateUuid(sourceTemplate);
        // getPrimaryTemplateUuid tolerates a null template, so calling it before this check is
        // fine.
        if (ObjectUtils.isEmpty(sourceTemplate) || ObjectUtils.isEmpty(templateId)) {
            return null;
        }

        final String clusterScope = getClusterScopeFromTemplate(sourceTemplate);
        final String scopedTemplateKey = getInternalParentScopeCategoryValue(templateId, clusterScope);

        String apiUrl = String.format(
                String.format("%s:%s%s%s", connectionManager.getConnectionConfig().getUrl(),
                        V3Api.PRISM_CENTRAL_PORT, "/api/nutanix/v3",
                        "/category/query"));

        int valuesOffset = 0;

        try {
            while (true) {
                CategoryQuery.CategoryFilter categoryFilter = CategoryQuery.CategoryFilter.builder()
                        .type("CATEGORIES_MATCH_ANY")
                        .params(Map.of("hcs_itvm_scope", List.of(scopedTemplateKey)))
                        .build();

                CategoryQuery categoryQuery = CategoryQuery.builder()
                        .usage_type("APPLIED_TO")
                        .group_member_count(Constants.GROUP_MEMBER_COUNT)
                        .group_member_offset(valuesOffset)
                        .category_filter(categoryFilter)
                        .build();

                String categoryPayload = objectMapper.writeValueAsString(categoryQuery);
                Request request = apeRequests.postRequests(apiUrl, categoryPayload);

                try (Response response = okHttpClient.newCall(request).execute()) {
                    if (!response.isSuccessful() || ObjectUtils.isEmpty(response.body())) {
                        return null;
                    }

                    JsonNode json = objectMapper.readTree(response.body().string());
                    JsonNode resultsNode = json.get("results");

                    if (ObjectUtils.isEmpty(resultsNode) || !resultsNode.isArray() || resultsNode.isEmpty()) {
                        return null;
                    }

                    // Counts VM references only, not result groups. This count drives the
                    // short-page test below.
                    int vmResultsInPage = 0;

                    for (JsonNode resultNode : resultsNode) {
                        CategoryResult.Result result = objectMapper.readValue(resultNode.toString(),
                                new TypeReference<CategoryResult.Result>() {
                                });
                        if (!"vm".equals(result.getKind())
                                || ObjectUtils.isEmpty(result.getKind_reference_list())) {
                            continue;
                        }

                        // Every VM reference counts toward the page size, including those whose
                        // name does not match.
                        for (CategoryResult.Result.KindReference kindReference : result.getKind_reference_list()) {
                            vmResultsInPage++;
                            if (!isInternalParentVmName(kindReference.getName(), templateId)) {
                                continue;
                            }

                            // The mapping is recorded before returning, so later lookups can avoid
                            // this query.
                            registerInternalParentVmMapping(templateId, clusterScope, kindReference.getUuid());
                            return kindReference.getUuid();
                        }
                    }

                    // A short page means there are no further pages to query
                    if (vmResultsInPage < Constants.GROUP_MEMBER_COUNT) {
                        return null;
                    }
                    // The offset advances by the page size, not by the number of references seen.
                    valuesOffset += Constants.GROUP_MEMBER_COUNT;
                }
            }
        } catch (Exception e) {
            throw new ApeException(String.format(
                    "Failed to resolve internal parent VM from category query for template %s and cluster %s: %s",
                    templateId, clusterScope, LogHelper.getCause(e)));
        }
    }

    /**
     * Collects every internal parent VM in this template's cluster scope that also carries
     * ownerCategoryKey. The set drops duplicate UUIDs across pages and keeps first-seen order. A
     * failed or empty page ends paging and returns what was gathered so far.
     */
    private List<String> getInternalParentVmUuidsByScopeAndOwner(VmTemplateNutanix sourceTemplate,
                                                                 String ownerCategoryKey) throws ApeException {
        final String templateId = getPrimaryTemplateUuid(sourceTemplate);
        if (ObjectUtils.isEmpty(sourceTemplate) || ObjectUtils.isEmpty(templateId)) {
            return Collections.emptyList();
        }

        final String clusterScope = getClusterScopeFromTemplate(sourceTemplate);
        final String scopedTemplateKey = getInternalParentScopeCategoryValue(templateId, clusterScope);

        String apiUrl = String.format(
                String.format("%s:%s%s%s", connectionManager.getConnectionConfig().getUrl(),
                        V3Api.PRISM_CENTRAL_PORT, "/api/nutanix/v3",
                        "/category/query"));

        int valuesOffset = 0;
        final LinkedHashSet<String> matchedVmUuids = new LinkedHashSet<>();

        try {
            while (true) {
                CategoryQuery.CategoryFilter categoryFilter = CategoryQuery.CategoryFilter.builder()
                        .type("CATEGORIES_MATCH_ANY")
                        .params(Map.of("hcs_itvm_scope", List.of(scopedTemplateKey)))
                        .build();

                CategoryQuery categoryQuery = CategoryQuery.builder()
                        .usage_type("APPLIED_TO")
                        .group_member_count(Constants.GROUP_MEMBER_COUNT)
                        .group_member_offset(valuesOffset)
                        .category_filter(categoryFilter)
                        .build();

                String categoryPayload = objectMapper.writeValueAsString(categoryQuery);
                Request request = apeRequests.postRequests(apiUrl, categoryPayload);

                try (Response response = okHttpClient.newCall(request).execute()) {
                    if (!response.isSuccessful() || ObjectUtils.isEmpty(response.body())) {
                        return new ArrayList<>(matchedVmUuids);
                    }

                    JsonNode json = objectMapper.readTree(response.body().string());
                    JsonNode resultsNode = json.get("results");

                    if (ObjectUtils.isEmpty(resultsNode) || !resultsNode.isArray() || resultsNode.isEmpty()) {
                        return new ArrayList<>(matchedVmUuids);
                    }

                    int vmResultsInPage = 0;
                    for (JsonNode resultNode : resultsNode) {
                        CategoryResult.Result result = objectMapper.readValue(resultNode.toString(),
                                new TypeReference<CategoryResult.Result>() {
                                });
                        if (!"vm".equals(result.getKind())
                                || ObjectUtils.isEmpty(result.getKind_reference_list())) {
                            continue;
                        }

                        for (CategoryResult.Result.KindReference kindReference : result.getKind_reference_list()) {
                            vmResultsInPage++;
                            if (!isInternalParentVmName(kindReference.getName(), templateId)) {
                                continue;
                            }

                            // One extra VM fetch per name match, so a large scope costs one
                            // request per candidate.
                            VirtualMachine vm = getVirtualMachineById(kindReference.getUuid());
                            if (ObjectUtils.isEmpty(vm)
                                    || ObjectUtils.isEmpty(vm.getMetadata())
                                    || ObjectUtils.isEmpty(vm.getMetadata().getCategories())) {
                                continue;
                            }

                            Map<String, String> vmCategories = vm.getMetadata().getCategories();
                            // The scope value is re-checked on the fetched VM. Only the presence
                            // of the owner key is tested, not its value.
                            if (scopedTemplateKey.equals(vmCategories.get("hcs_itvm_scope"))
                                    && vmCategories.containsKey(ownerCategoryKey)) {
                                matchedVmUuids.add(kindReference.getUuid());
                            }
                        }
                    }

                    // Fewer VM references than a full page means this was the last page. Example:
                    // with a page size of 50, a page of 30 ends paging and a page of 50 moves the
                    // offset to 50.
                    if (vmResultsInPage < Constants.GROUP_MEMBER_COUNT) {
                        return new ArrayList<>(matchedVmUuids);
                    }
                    valuesOffset += Constants.GROUP_MEMBER_COUNT;
                }
            }
        } catch (Exception e) {
            throw new ApeException(String.format(
                    "Failed to resolve internal parent VM candidates for template %s and cluster %s: %s",
                    templateId, clusterScope, LogHelper.getCause(e)));
        }
    }

    /**
     * Finds internal parent VMs tagged with ownerCategoryKey = "true" in the same cluster as the
     * source template, whatever template they belong to. An empty template or key returns an empty
     * list without any request.
     */
    private List<String> getInternalParentVmUuidsByOwner(VmTemplateNutanix sourceTemplate, String ownerCategoryKey)
            throws ApeException {
        if (ObjectUtils.isEmpty(sourceTemplate) || ObjectUtils.isEmpty(ownerCategoryKey)) {
            return Collections.emptyList();
        }

        final String clusterScope = getClusterScopeFromTemplate(sourceTemplate);
        String apiUrl = String.format(
                String.format("%s:%s%s%s", connectionManager.getConnectionConfig().getUrl(),
                        V3Api.PRISM_CENTRAL_PORT, "/api/nutanix/v3",
                        "/category/query"));

        int valuesOffset = 0;
        final LinkedHashSet<String> matchedVmUuids = new LinkedHashSet<>();

        try {
            while (true) {
                // Here the owner category is queried directly, so results are not limited to one
                // template's scope.
                CategoryQuery.CategoryFilter categoryFilter = CategoryQuery.CategoryFilter.builder()
                        .type("CATEGORIES_MATCH_ANY")
                        .params(Map.of(ownerCategoryKey, List.of("true")))
                        .build();

                CategoryQuery categoryQuery = CategoryQuery.builder()
                        .usage_type("APPLIED_TO")
                        .group_member_count(Constants.GROUP_MEMBER_COUNT)
                        .group_member_offset(valuesOffset)
                        .category_filter(categoryFilter)
                        .build();

                String categoryPayload = objectMapper.writeValueAsString(categoryQuery);
                Request request = apeRequests.postRequests(apiUrl, categoryPayload);

                try (Response response = okHttpClient.newCall(request).execute()) {
                    if (!response.isSuccessful() || ObjectUtils.isEmpty(response.body())) {
                        return new ArrayList<>(matchedVmUuids);
                    }

                    JsonNode json = objectMapper.readTree(response.body().string());
                    JsonNode resultsNode = json.get("results");

                    if (ObjectUtils.isEmpty(resultsNode) || !resultsNode.isArray() || resultsNode.isEmpty()) {
                        return new ArrayList<>(matchedVmUuids);
                    }

                    int vmResultsInPage = 0;
                    for (JsonNode resultNode : resultsNode) {
                        CategoryResult.Result result = objectMapper.readValue(resultNode.toString(),
                                new TypeReference<CategoryResult.Result>() {
                                });
                        if (!"vm".equals(result.getKind())
                                || ObjectUtils.isEmpty(result.getKind_reference_list())) {
                            continue;
                        }

                        for (CategoryResult.Result.KindReference kindReference : result.getKind_reference_list()) {
                            vmResultsInPage++;
                            // Only the "_itvm" suffix is checked, because the template id is not
                            // fixed in this lookup.
                            if (ObjectUtils.isEmpty(kindReference.getName())
                                    || !kindReference.getName().endsWith("_itvm")) {
                                continue;
                            }

                            VirtualMachine vm = getVirtualMachineById(kindReference.getUuid());
                            // The name and cluster are re-checked on the fetched VM, not only on
                            // the reference from the category query. A VM in another cluster is
                            // skipped even if it is tagged with this owner key.
                            if (ObjectUtils.isEmpty(vm)
                                    || ObjectUtils.isEmpty(vm.getMetadata())
                                    || ObjectUtils.isEmpty(vm.getMetadata().getCategories())
                                    || ObjectUtils.isEmpty(vm.getStatus())
                                    || ObjectUtils.isEmpty(vm.getStatus().getName())
                                    || !vm.getStatus().getName().endsWith("_itvm")
                                    || !clusterScope.equals(getClusterScopeFromVm(vm))) {
                                continue;
                            }

                            Map<String, String> vmCategories = vm.getMetadata().getCategories();
                            // The owner key must still be present on the VM as fetched. Its value
                            // is not compared.
                            if (!vmCategories.containsKey(ownerCategoryKey)) {
                                continue;
                            }

                            matchedVmUuids.add(kindReference.getUuid());
                        }
                    }

                    // Same short-page rule as above. A page that is full of VM references always
                    // triggers one more query, even if that query comes back empty.
                    if (vmResultsInPage < Constants.GROUP_MEMBER_COUNT) {
                        return new ArrayList<>(matchedVmUuids);
                    }
                    valuesOffset += Constants.GROUP_MEMBER_COUNT;
                }
            }
        } catch (Exception e) {
            throw new ApeException(String.format(
                    "Failed to resolve internal parent VM candidates by owner for cluster %s: %s",
                    clusterScope, LogHelper.getCause(e)));
        }
    }

}

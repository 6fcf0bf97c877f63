package com.solbevo.horizon.sg.xpe.lib.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solbevo.horizon.sg.xpe.lib.cache.VirtualMachineCache;
import com.solbevo.horizon.sg.xpe.lib.config.ApeRequests;
import com.solbevo.horizon.sg.xpe.lib.config.CustomObjectMapper;
import com.solbevo.horizon.sg.xpe.lib.exceptions.ApeException;
import com.solbevo.horizon.sg.xpe.lib.task.TaskManager;
import com.solbevo.horizon.sg.xpe.model.TemplateTask;
import com.solbevo.horizon.sg.xpe.model.VirtualMachine.VirtualMachine;
import com.solbevo.horizon.sg.xpe.model.VmTask;
import com.solbevo.horizon.sg.xpe.model.XpeTask;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.VmTemplateNutanix;
import com.vmware.vwsa.utils.LogHelper;
import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.ObjectUtils;

@Slf4j
public class ApeServiceImplV4 {

    private final OkHttpClient okHttpClient;
    private final ApeRequests apeRequests;
    private final TaskManager taskManager;

    /**
     * Converts a Retry-After header value to a wait in milliseconds. It accepts either
     * delta-seconds or an RFC 1123 HTTP-date, and returns -1 when the header is absent or neither
     * form parses, so callers can tell "no hint" apart from "retry now" (0).
     */
    private long parseRetryAfterMs(String retryAfter) {
        if (ObjectUtils.isEmpty(retryAfter)) {
            return -1L;
        }
        try {
            // Plain seconds come first, e.g. "120" gives 120000 ms. A negative count is clamped to
            // 0.
            long seconds = Long.parseLong(retryAfter.trim());
            return Math.max(0L, seconds * 1000L);
        } catch (NumberFormatException ignored) {
        }
        try {
            // A date already in the past clamps to 0 rather than giving a negative wait.
            Instant retryAt = ZonedDateTime.parse(retryAfter, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant();
            return Math.max(0L, Duration.between(Instant.now(), retryAt).toMillis());
        } catch (Exception ignored) {
            return -1L;
        }
    }

    private final VirtualMachineCache virtualMachineCache;

    ObjectMapper objectMapper = CustomObjectMapper.getInstance();

    // ──────────────────────────────────────────────────────
    // Template Category management  (Prism v4 /config)
    // ──────────────────────────────────────────────────────

    /**
     * Escapes a value for use inside a single-quoted OData string literal.
     */
    private static String escapeODataLiteral(String value) {
        // Doubles each single quote so the value cannot end the literal early, e.g. O'Brien
        // becomes O''Brien. A null input passes through unchanged.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Look up the extId (UUID) of an existing Prism category keyed by templateId. Returns an empty
     * string when no matching category exists or the lookup fails; never throws.
     */
    public String getCategoryExtId(String templateId, String templateName) {
        try {
            // Only the first match is requested, and only its extId is used.
            String apiUrl =
                    hostUrl()
                            + prismBase()
                            + "/config/categories"
                            + String.format("?$filter=key eq '%s' and value eq '%s'&$limit=1",
                            escapeODataLiteral(templateId), escapeODataLiteral(templateName));
            Request request = apeRequests.getRequests(apiUrl);
            try (Response response = okHttpClient.newCall(request).execute()) {
                if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
                    JsonNode json = objectMapper.readTree(response.body().string());
                    JsonNode dataNode = json.path("data");
                    if (dataNode.isArray() && dataNode.size() > 0) {
                        return dataNode.get(0).path("extId").asText("");
                    }
                }
            }
        } catch (Exception e) {
            log.warn("V4: getCategoryExtId failed for {}/{}: {}", templateId, templateName, LogHelper.getCause(e));
        }
        // An empty result covers no match, a non-2xx reply, a missing body and any exception
        // alike. Callers cannot tell a failed lookup from an absent category.
        return "";
    }

    /**
     * Fetch all categories from Prism v4 (paginated), each converted to a map.
     */
    public List<Map<String, Object>> getAllCategories() throws ApeException {
        List<Map<String, Object>> result = new ArrayList<>();
        // Pages are requested from index 0. For example, a total of 250 with a page size of 100
        // fetches pages 0, 1 and 2, then stops because 300 is not below 250.
        int page = 0;
        int pageSize = 100;
        // Starting at MAX_VALUE guarantees the first page is fetched before the real total is
        // known.
        int total = Integer.MAX_VALUE;
        try {
            while (page * pageSize < total) {
                String apiUrl =
                        hostUrl()
                                + prismBase()
                                + "/config/categories"
                                + String.format("?$page=%d&$limit=%d", page, pageSize);
                Request request = apeRequests.getRequests(apiUrl);
                try (Response response = okHttpClient.newCall(request).execute()) {
                    // Any non-2xx page aborts the whole listing, and categories already collected
                    // are discarded.
                    if (!response.isSuccessful() || !ObjectUtils.isNotEmpty(response.body()))
                        throw new ApeException("V4 getAllCategories failed HTTP " + response.code());
                    JsonNode json = objectMapper.readTree(response.body().string());
                    // A reply without metadata yields 0, which ends the loop after this page.
                    total = json.path("metadata").path("totalAvailableResults").asInt(0);
                    JsonNode dataNode = json.path("data");
                    if (dataNode.isArray()) {
                        for (JsonNode cat : dataNode) {
                            result.add(objectMapper.convertValue(cat, new TypeReference<Map<String, Object>>() {
                            }));
                        }
                    }
                    // An empty page stops the loop even if the reported total claims more, so an
                    // inflated total cannot cause endless requests.
                    if (!dataNode.isArray() || dataNode.size() == 0) {
                        break;
                    }
                }
                page++;
            }
        } catch (Exception e) {
            // An ApeException raised inside the loop is also caught here and rewrapped with only
            // its cause text.
            throw new ApeException(LogHelper.getCause(e));
        }
        return result;
    }

    /**
     * Create a Prism category (idempotent — returns true if it already exists).
     */
    public boolean createCategory(String templateId, String templateName, TemplateTask templateTask) throws ApeException {
        // Either returns true or throws. A failure is recorded on the task before the exception is
        // raised.
        try {
            String apiUrl = hostUrl() + prismBase() + "/config/categories";
            Map<String, String> body = Map.of("key", templateId, "value", templateName);
            String jsonBody = objectMapper.writeValueAsString(body);
            Request request = apeRequests.postRequests(apiUrl, jsonBody);
            try (Response response = okHttpClient.newCall(request).execute()) {
                // The body is read once up front because it is needed both for the 400 check and
                // for the error text.
                String responseBody = ObjectUtils.isNotEmpty(response.body()) ? response.body().string() : "";
                if (response.isSuccessful()) {
                    log.info("V4: Created category key={} value={}", templateId, templateName);
                    return true;
                }
                // 409 or duplicate → idempotent OK
                if (response.code() == 409) {
                    log.info("V4: Category key={} value={} already exists. Continuing.", templateId, templateName);
                    return true;
                }
                // A 400 whose body reports an existing category is also accepted
                if (response.code() == 400 && isCategoryAlreadyExistsResponse(responseBody)) {
                    log.info("V4: Category key={} value={} already exists (HTTP 400). Continuing.", templateId, templateName);
                    return true;
                }
                String err = String.format(
                        "Request was not successful. Response Code: %s, Response Message: %s, Response Body: %s",
                        response.code(), response.message(), responseBody);
                templateTask.setErrorMessage(err);
                throw new ApeException(err, templateTask);
            }
        } catch (ApeException e) {
            throw e;
        } catch (Exception e) {
            throw new ApeException(resolveTaskErrorMessage(e, templateTask), templateTask);
        }
    }

    /**
     * Whether a response body says the category already exists; such a 400 is treated as
     * idempotent success.
     */
    private boolean isCategoryAlreadyExistsResponse(String responseBody) {
        if (ObjectUtils.isEmpty(responseBody)) {
            return false;
        }
        // Lowercasing with Locale.ROOT keeps the match independent of the default locale. Any
        // occurrence of the phrases anywhere in the body counts.
        String body = responseBody.toLowerCase(Locale.ROOT);
        return body.contains("already exists")
                || body.contains("already present")
                || body.contains("duplicate");
    }

    /**
     * Delete a Prism category by its extId UUID.
     */
    boolean deleteCategoryByExtId(String extId, TemplateTask templateTask) throws ApeException {
        // Returns false, not an exception, for HTTP failures. Only transport or parsing errors
        // throw. A 404 counts as success, so deleting twice is harmless.
        try {
            String apiUrl = hostUrl() + prismBase() + String.format("/config/categories/%s", extId);
            Request request = apeRequests.deleteRequests(apiUrl);
            try (Response response = okHttpClient.newCall(request).execute()) {
                if (response.isSuccessful() || response.code() == 404)
                    return true;
                ResponseBody rb = response.body();
                String responseBody = rb != null ? rb.string() : "(no body)";
                // A 400 whose body says the category no longer exists counts as idempotent success.
                if (response.code() == 400 && isCategoryAlreadyGoneResponse(responseBody)) {
                    log.warn("V4: category extId={} already gone (HTTP 400, not-found body). Treating as idempotent success.", extId);
                    return true;
                }
                // The HTTP reason phrase can be empty (HTTP/2 replies carry none), so a message is
                // built from the code and body instead.
                String responseMessage = ObjectUtils.isNotEmpty(response.message()) ? response.message() : buildResponseMessage(response.code(), responseBody);
                String err = String.format(
                        "V4 deleteCategoryByExtId failed Request was not successful. Response Code: %s, Response Message: %s, Response Body: %s",
                        response.code(), responseMessage, responseBody);
                templateTask.setErrorMessage(err);
                return false;
            }
        } catch (Exception e) {
            throw new ApeException(resolveTaskErrorMessage(e, templateTask), templateTask);
        }
    }

    /**
     * Whether a response body says the category was not found, so that its delete can be treated
     * as idempotent success.
     */
    private boolean isCategoryAlreadyGoneResponse(String responseBody) {
        if (ObjectUtils.isEmpty(responseBody)) {
            return false;
        }
        String body = responseBody.toLowerCase(Locale.ROOT);
        return body.contains("not found")
                || body.contains("does not exist")
                || body.contains("entity_not_found")
                || body.contains("no_entity_found");
    }

    // ──────────────────────────────────────────────────────
    // Prepare/Destroy D-template (catalog) category
    // ──────────────────────────────────────────────────────

    public TemplateTask prepareDtemplate(VmTemplateNutanix vmTemplateNutanix) throws ApeException {
        // Failures are recorded on the returned task rather than thrown, so the caller always
        // receives a COMPLETED task and reads the outcome from its Prism status.
        TemplateTask templateTask = TemplateTask.builder()
                .templateOperation(TemplateTask.TemplateOperation.PREPARE)
                .id(vmTemplateNutanix.getId())
                .build();
        try {
            boolean created = createCategory(vmTemplateNutanix.getId(), vmTemplateNutanix.getName(), templateTask);
            if (created) {
                templateTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED)
                        .setTaskStatus(XpeTask.TaskStatus.COMPLETED);
            } else {
                templateTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                        .setTaskStatus(XpeTask.TaskStatus.COMPLETED);
            }
        } catch (ApeException e) {
            templateTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                    .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                    .setErrorMessage(resolveTaskErrorMessage(e, templateTask));
        }
        return templateTask;
    }

    public TemplateTask deleteDtemplate(VmTemplateNutanix vmTemplateNutanix) throws ApeException {
        return deleteDtemplateInternal(vmTemplateNutanix, false);
    }

    /**
     * Never throws. Every failure ends as a COMPLETED task with FAILED Prism status. The task id
     * is the template name here, not the template id.
     */
    public TemplateTask deleteTemplateCategoryOnly(VmTemplateNutanix vmTemplateNutanix, boolean force) {
        String templateId = vmTemplateNutanix.getId();
        String templateName = vmTemplateNutanix.getName();
        log.debug("V4 delete template category only flow start: templateId={}, templateName={}, force={}", templateId, templateName, force);
        TemplateTask templateTask = TemplateTask.builder()
                .templateOperation(TemplateTask.TemplateOperation.DELETE_TEMPLATE_CATEGORY)
                .id(templateName)
                .build();
        try {
            String catExtId = getCategoryExtId(templateId, templateName);
            // With force, the category is first removed from each of the template's VMs. If any
            // removal fails, the category is left in place and the task fails.
            if (force && ObjectUtils.isNotEmpty(catExtId)) {
                boolean disassociated = disassociateTemplateCategoryFromVmsV4(vmTemplateNutanix, catExtId, templateTask);
                if (!disassociated) {
                    templateTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                            .setTaskStatus(XpeTask.TaskStatus.COMPLETED);
                    return templateTask;
                }
            }
            // An empty extId, whether the category is absent or the lookup failed, counts as
            // already deleted.
            boolean deleted = ObjectUtils.isEmpty(catExtId) || deleteCategoryByExtId(catExtId, templateTask);
            if (deleted) {
                templateTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED)
                        .setTaskStatus(XpeTask.TaskStatus.COMPLETED);
            } else {
                templateTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                        .setTaskStatus(XpeTask.TaskStatus.COMPLETED);
            }
            log.debug("V4 delete template category only flow end: templateId={}, templateName={}, catExtId={}, prismStatus={}, taskStatus={}, error={}",
                    templateId, templateName, catExtId, templateTask.getPrismCentralTaskStatus(), templateTask.getTaskStatus(), templateTask.getErrorMessage());
        } catch (Exception e) {
            templateTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                    .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                    .setErrorMessage(resolveTaskErrorMessage(e, templateTask));
            log.debug("V4 delete template category only flow exception: templateId={}, templateName={}", templateId, templateName, e);
        }
        return templateTask;
    }

    /**
     * Removes the template category from every VM of the template; stops at the first failure and
     * records its error on the task.
     */
    private boolean disassociateTemplateCategoryFromVmsV4(VmTemplateNutanix vmTemplateNutanix, String catExtId,
                                                          TemplateTask templateTask) throws ApeException {
        // Stops at the first failing VM. VMs handled before it stay disassociated.
        TemplateTask listTask = getAllVirtualMachinesTask(vmTemplateNutanix);
        if (XpeTask.PrismCentralTaskStatus.FAILED.equals(listTask.getPrismCentralTaskStatus())) {
            templateTask.setErrorMessage(listTask.getErrorMessage());
            return false;
        }
        // A template with no VMs has nothing to detach.
        if (ObjectUtils.isEmpty(listTask.getVirtualMachinesList())) {
            return true;
        }
        for (VirtualMachine virtualMachine : listTask.getVirtualMachinesList()) {
            String vmUuid = virtualMachine.getMetadata() != null ? virtualMachine.getMetadata().getUuid() : null;
            // The UUID stands in for the name when the VM has no status.
            String vmName = virtualMachine.getStatus() != null ? virtualMachine.getStatus().getName() : vmUuid;
            // A VM without a UUID cannot be addressed, so the whole disassociation fails rather
            // than leaving that VM tagged silently.
            if (ObjectUtils.isEmpty(vmUuid)) {
                templateTask.setErrorMessage("V4: Failed to disassociate category because VM UUID is empty");
                return false;
            }
            VmTask removeTask = disassociateCategoryFromVmV4(vmUuid, vmName, catExtId);
            if (!isTaskSucceeded(removeTask)) {
                templateTask.setErrorMessage(ObjectUtils.isNotEmpty(removeTask.getErrorMessage())
                        ? removeTask.getErrorMessage()
                        : "V4: Failed to disassociate category from VM " + vmName);
                return false;
            }
        }
        return true;
    }

    /**
     * Never throws. HTTP errors and exceptions come back as a failed VmTask.
     */
    private VmTask disassociateCategoryFromVmV4(String vmUuid, String vmName, String categoryValueExtId) {
        VmTask vmTask = VmTask.builder()
                .vmOperation(VmTask.VmOperation.REMOVE_CATEGORY)
                .taskIterationCounter(1)
                .name(vmName)
                .build();
        try {
            // The VM's current ETag is read first and passed with the disassociate request.
            String etag = getVirtualMachineEtagV4Api(vmUuid);
            String apiUrl = hostUrl() + vmmBase() + String.format("/ahv/config/vms/%s/$actions/disassociate-categories", vmUuid);
            Map<String, Object> body = Map.of("categories", List.of(Map.of("extId", categoryValueExtId)));
            String jsonBody = objectMapper.writeValueAsString(body);
            Request request = apeRequests.postRequests(apiUrl, jsonBody, etag);
            try (Response response = okHttpClient.newCall(request).execute()) {
                if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
                    String taskUuid = extractTaskExtId(response);
                    // A 2xx reply only starts an asynchronous Prism task. The result depends on
                    // polling that task to its end.
                    return pollAndValidateTask(vmUuid, vmTask, taskUuid);
                }
                return handleHttpError(response, vmTask);
            }
        } catch (Exception e) {
            return failTask(vmTask, e);
        }
    }

    /**
     * With retainSharedInternalParentVm false, the owner-category detach is skipped and only the
     * category values are deleted.
     */
    private TemplateTask deleteDtemplateInternal(VmTemplateNutanix vmTemplateNutanix, boolean retainSharedInternalParentVm) throws ApeException {
        String dTemplateId = vmTemplateNutanix.getId();
        String dTemplateName = vmTemplateNutanix.getName();
        String prismTemplateId = getPrimaryTemplateUuid(vmTemplateNutanix);
        String clusterScope = getClusterScopeFromTemplate(vmTemplateNutanix);
        // A single lock is shared per template and cluster scope, so concurrent destroys of the
        // same template do not interleave category changes. VM deletion and polling run outside
        // it.
        Object mutexLock = getCategoryMutationLock(prismTemplateId, clusterScope);
        List<String> successfulVms = new ArrayList<>();
        List<String> failedVms = new ArrayList<>();
        TemplateTask templateTask = TemplateTask.builder()
                .templateOperation(TemplateTask.TemplateOperation.DESTROY)
                .id(dTemplateName)
                .build()
                .setSuccessfulVms(successfulVms)
                .setFailedVms(failedVms);
        try {
            TemplateTask listTask = getAllVirtualMachinesTask(vmTemplateNutanix);
            List<VirtualMachine> vmList = listTask.getVirtualMachinesList();

            if (ObjectUtils.isEmpty(vmList)) {
                boolean categoryCleanupSucceeded;
                synchronized (mutexLock) {
                    // Both steps always run. A failed detach still lets the value deletion
                    // proceed, and the result combines the two.
                    boolean detachedOwner = !retainSharedInternalParentVm
                            || detachTemplateOwnerCategoryFromInternalParentVm(vmTemplateNutanix, dTemplateId, dTemplateName, templateTask);
                    boolean deletedValues = deleteTemplateCategoryValuesV4(dTemplateId, dTemplateName, prismTemplateId, clusterScope, retainSharedInternalParentVm, templateTask);
                    categoryCleanupSucceeded = deletedValues && detachedOwner;
                }
                if (categoryCleanupSucceeded) {
                    log.info("V4: Destroy template completed for Id={}, Name={}. No VMs to delete.", dTemplateId, dTemplateName);
                    templateTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED)
                            .setTaskStatus(XpeTask.TaskStatus.COMPLETED);
                } else {
                    log.error("V4: Destroy template failed (category cleanup) for Id={}, Name={}", dTemplateId, dTemplateName);
                    templateTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                            .setTaskStatus(XpeTask.TaskStatus.COMPLETED);
                }
                return templateTask;
            }

            // Kick off async delete for each VM
            List<String> vmTaskIdList = new ArrayList<>();
            // Each VM ends in one of three places: an async task to poll, an immediate success, or
            // a failure. A VM with no UUID is counted as failed, which later blocks category
            // cleanup.
            for (VirtualMachine vm : vmList) {
                String uuid = vm.getMetadata() != null ? vm.getMetadata().getUuid() : null;
                String name = vm.getStatus() != null ? vm.getStatus().getName() : uuid;
                if (ObjectUtils.isEmpty(uuid)) {
                    failedVms.add(name);
                    continue;
                }
                try {
                    VmTask deleteTask = deleteVmAsync(uuid, name, dTemplateId, dTemplateName);
                    if (XpeTask.TaskStatus.RUNNING.equals(deleteTask.getTaskStatus())
                            && ObjectUtils.isNotEmpty(deleteTask.getTaskUuid())) {
                        vmTaskIdList.add(deleteTask.getTaskUuid());
                    } else if (isTaskSucceeded(deleteTask)) {
                        successfulVms.add(name);
                    } else {
                        failedVms.add(name);
                    }
                } catch (ApeException e) {
                    log.error("V4: VM {} ({}) failed to start delete: {}", name, uuid, e.getMessage());
                    failedVms.add(name);
                }
            }

            // Poll all VM-delete tasks to completion
            taskPollerV4(vmTaskIdList);
            for (String vmTaskId : vmTaskIdList) {
                VmTask vmTask = (VmTask) taskManager.getTask(vmTaskId);
                if (ObjectUtils.isNotEmpty(vmTask)
                        && ObjectUtils.isNotEmpty(vmTask.getPrismCentralTaskStatus())
                        && ObjectUtils.isNotEmpty(vmTask.getTaskStatus())) {
                    // Task names have the form "<template>_+_<vm>", e.g. "tmplA_+_vm01" gives
                    // "vm01". The cache key below is rebuilt with the same prefix.
                    String vmName = ObjectUtils.isNotEmpty(vmTask.getName())
                            ? vmTask.getName().replace(dTemplateName + "_+_", "")
                            : vmTask.getId();
                    if (isTaskSucceeded(vmTask)) {
                        virtualMachineCache.removeTemplateVmId(dTemplateName + "_+_" + vmName);
                        successfulVms.add(vmName);
                    } else if (XpeTask.TaskStatus.COMPLETED.equals(vmTask.getTaskStatus())
                            && XpeTask.PrismCentralTaskStatus.FAILED.equals(vmTask.getPrismCentralTaskStatus())) {
                        failedVms.add(vmName);
                    }
                }
                // Every polled task is removed from the manager, whatever its outcome, so finished
                // entries do not accumulate.
                taskManager.removeTask(vmTaskId);
            }
            templateTask.setSuccessfulVms(successfulVms)
                    .setSuccessfulVmsCount(successfulVms.size())
                    .setFailedVms(failedVms)
                    .setFailedVmsCount(failedVms.size());

            // Categories are cleaned up only when every VM was deleted. Otherwise they are kept
            // for the VMs that remain.
            if (failedVms.isEmpty()) {
                boolean categoryCleanupSucceeded;
                synchronized (mutexLock) {
                    boolean detachedOwner = !retainSharedInternalParentVm
                            || detachTemplateOwnerCategoryFromInternalParentVm(vmTemplateNutanix, dTemplateId, dTemplateName, templateTask);
                    boolean deletedValues = deleteTemplateCategoryValuesV4(dTemplateId, dTemplateName, prismTemplateId, clusterScope, retainSharedInternalParentVm, templateTask);
                    categoryCleanupSucceeded = deletedValues && detachedOwner;
                }
                if (categoryCleanupSucceeded) {
                    log.info("V4: Destroy template completed successfully for Id={}, Name={}", dTemplateId, dTemplateName);
                    templateTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED)
                            .setTaskStatus(XpeTask.TaskStatus.COMPLETED);
                } else {
                    log.error("V4: Destroy template failed (category cleanup) for Id={}, Name={}", dTemplateId, dTemplateName);
                    templateTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                            .setTaskStatus(XpeTask.TaskStatus.COMPLETED);
                }
            } else {
                templateTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                        .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                        .setErrorMessage("V4: Failed to delete VMs: " + failedVms);
            }
        } catch (ApeException e) {
            templateTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                    .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                    .setErrorMessage(resolveTaskErrorMessage(e, templateTask));
        } catch (Exception e) {
            templateTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                    .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                    .setErrorMessage(resolveTaskErrorMessage(e, templateTask));
        }
        return templateTask;
    }

}

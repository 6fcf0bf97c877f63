package com.solbevo.horizon.sg.xpe.lib.service;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.solbevo.horizon.sg.xpe.lib.cache.VirtualMachineCache;
import com.solbevo.horizon.sg.xpe.lib.config.ApeRequests;
import com.solbevo.horizon.sg.xpe.lib.config.ConnectionManager;
import com.solbevo.horizon.sg.xpe.lib.config.CustomObjectMapper;
import com.solbevo.horizon.sg.xpe.lib.exceptions.ApeException;
import com.solbevo.horizon.sg.xpe.lib.model.DeploymentType;
import com.solbevo.horizon.sg.xpe.lib.task.TaskManager;
import com.solbevo.horizon.sg.xpe.model.Snapshot.Snapshots;
import com.solbevo.horizon.sg.xpe.model.TemplateTask;
import com.solbevo.horizon.sg.xpe.model.VirtualMachine.VirtualMachine;
import com.solbevo.horizon.sg.xpe.model.VmTask;
import com.solbevo.horizon.sg.xpe.model.XpeTask;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.VmTemplateNutanix;
import com.vmware.vwsa.utils.LogHelper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.ObjectUtils;

@Slf4j
public class ApeServiceImplV4 {
    private final OkHttpClient okHttpClient;
    private final ApeRequests apeRequests;
    private final TaskManager taskManager;
    private final ConnectionManager connectionManager;
    private final VirtualMachineCache virtualMachineCache;

    // Internal-parent cache key -> vm-uuid mapping.
    private final Cache<String, String> internalParentVmCacheByKey =
            Caffeine.newBuilder()
                    .maximumSize(500)
                    .build();

    // Lock objects per template+cluster used to serialize category mutations.
    private static final Cache<String, Object> categoryMutationLocks =
            Caffeine.newBuilder()
                    .maximumSize(200)
                    .build();

    ObjectMapper objectMapper = CustomObjectMapper.getInstance();

    public VmTask pollAndValidateTask(String vmUuid, VmTask vmTask, String taskUuid) {
        vmTask.setId(vmUuid)
                .setSnapshot(Snapshots.Snapshot.builder().build())
                .setTaskStatus(XpeTask.TaskStatus.RUNNING)
                .setTaskUuid(taskUuid);

        // An existing counter is kept; it is set to 1 only when unset.
        if (vmTask.getTaskIterationCounter() == null) {
            vmTask.setTaskIterationCounter(1);
        }

        log.info("V4: Started {} for VM {} vmUuid={} taskId={}",
                vmTask.getVmOperation(), vmTask.getName(), vmUuid, taskUuid);
        // Register the task before polling; taskPollerV4 polls nothing when the uuid is absent
        // from the map.
        taskManager.updateTask(taskUuid, vmTask);

        taskPollerV4(taskUuid);

        // Read the entry back from the task map, because the poller may have stored a different
        // object with the final status. Return the original vmTask only when the entry is gone.
        VmTask returned = (VmTask) taskManager.getTaskMap().get(taskUuid);
        if (returned != null) {
            // Success requires both COMPLETED and SUCCEEDED. COMPLETED with FAILED, as set by the
            // failure helpers, is logged as an error.
            if (XpeTask.TaskStatus.COMPLETED.equals(returned.getTaskStatus())
                    && XpeTask.PrismCentralTaskStatus.SUCCEEDED.equals(returned.getPrismCentralTaskStatus())) {
                log.info("V4: Completed {} for VM {} vmUuid={}",
                        returned.getVmOperation(), returned.getName(), returned.getId());
            } else {
                log.error("V4: Failed {} for VM {} vmUuid={} error={}",
                        returned.getVmOperation(), returned.getName(), returned.getId(), returned.getErrorMessage());
            }
            // The task is removed on every path, so the task map does not keep finished tasks.
            taskManager.removeTask(taskUuid);
            return returned;
        }

        taskManager.removeTask(taskUuid);
        return vmTask;
    }

    private void taskPollerV4(String taskUuid) {
        if (ObjectUtils.isNotEmpty(taskManager.getTaskMap().get(taskUuid))) {
            // The loop ends only when pollTaskStatus returns true or the thread is interrupted,
            // checking every 2 seconds.
            while (!taskManager.pollTaskStatus(taskUuid)) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ie) {
                    // Restore the interrupt flag so callers can still see it, then stop waiting.
                    // The task may still be unfinished.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
    }

    /**
     * Poll multiple task UUIDs until all complete.
     * Iterates through the list each cycle, removing completed entries until all finish.
     */
    public void taskPollerV4(List<String> taskUuidList) {
        if (ObjectUtils.isEmpty(taskUuidList)) return;

        // A LinkedHashSet drops duplicate uuids, so each task is polled once per cycle, in list
        // order.
        Set<String> pending = new LinkedHashSet<>(taskUuidList);
        while (!pending.isEmpty()) {
            Iterator<String> it = pending.iterator();
            while (it.hasNext()) {
                String uuid = it.next();
                if (taskManager.pollTaskStatus(uuid)) {
                    it.remove();
                }
            }
            // Sleep only while tasks remain, so the call returns as soon as the last one
            // completes.
            if (!pending.isEmpty()) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ie) {
                    // On interrupt, the remaining tasks are left unpolled and the method returns.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
    }

    String extractTaskExtId(Response response) throws IOException {
        JsonNode json = objectMapper.readTree(response.body().string());
        // Prefer data.extId and fall back to a top-level taskId. Returns null when neither exists.
        // The body is consumed here and cannot be read again.
        String raw = json.path("data").path("extId").asText(null);
        if (ObjectUtils.isEmpty(raw)) {
            raw = json.path("taskId").asText(null);
        }
        return raw;
    }

    private VmTask handleHttpError(Response response, VmTask vmTask) throws IOException {
        String err = formatHttpError("V4 HTTP", response);
        log.error(err);
        // COMPLETED with FAILED marks a task that has finished unsuccessfully, so pollers stop
        // waiting on it.
        vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                .setErrorMessage(err);
        return vmTask;
    }

    private String formatHttpError(String prefix, Response response) throws IOException {
        // The body is read once and reused for both the message and the formatted text.
        String body = response.body() != null ? response.body().string() : "(no body)";
        // OkHttp gives an empty message for HTTP/2 responses, so in that case a message is built
        // from the status code and body.
        String responseMessage = ObjectUtils.isNotEmpty(response.message())
                ? response.message()
                : buildResponseMessage(response.code(), body);
        return String.format("%s Request was not successful. Response Code: %s, Response Message: %s, Response Body: %s",
                prefix, response.code(), responseMessage, body);
    }

    private String buildResponseMessage(int responseCode, String body) {
        String errorMessage = extractErrorMessageFromBody(body);
        if (ObjectUtils.isNotEmpty(errorMessage)) {
            return String.format("HTTP %s - %s", responseCode, errorMessage);
        }
        return String.format("HTTP %s", responseCode);
    }

    private String extractErrorMessageFromBody(String body) {
        try {
            // Only the first entry of data.error is used. Any parse failure, including the "(no
            // body)" placeholder, yields "".
            JsonNode errorNode = objectMapper.readTree(body).path("data").path("error");
            if (!errorNode.isArray() || errorNode.isEmpty()) {
                return "";
            }

            JsonNode firstError = errorNode.get(0);
            String code = firstError.path("code").asText("");
            String errorGroup = firstError.path("errorGroup").asText("");
            String message = firstError.path("message").asText("");
            StringBuilder responseMessage = new StringBuilder();

            // Parts present are joined as "code errorGroup - message". For example, C1, G and msg
            // give "C1 G - msg", and message alone gives "msg".
            if (ObjectUtils.isNotEmpty(code)) {
                responseMessage.append(code);
            }
            if (ObjectUtils.isNotEmpty(errorGroup)) {
                if (responseMessage.length() > 0) {
                    responseMessage.append(" ");
                }
                responseMessage.append(errorGroup);
            }
            if (ObjectUtils.isNotEmpty(message)) {
                if (responseMessage.length() > 0) {
                    responseMessage.append(" - ");
                }
                responseMessage.append(message);
            }

            if (!(responseMessage.length() > 0)) {
                return "";
            } else {
                return responseMessage.toString();
            }
        } catch (Exception e) {
            log.debug("Unable to extract response message from error body", e);
            return "";
        }
    }

    private VmTask failTask(VmTask vmTask, Exception e) {
        String err = resolveTaskErrorMessage(e, vmTask);
        log.error("V4 task error: {}", err);
        vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                .setErrorMessage(err);
        return vmTask;
    }

    /**
     * Prefer an existing vmTask error set within the same operation path.
     * Falls back to exception details when vmTask has not been annotated yet.
     */
    private String resolveTaskErrorMessage(Exception e, VmTask vmTask) {
        // An error already set on the task wins, and the exception is then ignored.
        if (ObjectUtils.isNotEmpty(vmTask) && ObjectUtils.isNotEmpty(vmTask.getErrorMessage())) {
            return vmTask.getErrorMessage();
        }
        if (e == null) {
            return "Unknown error";
        }

        String msg = e.getMessage();
        String cause = LogHelper.getCause(e);
        // The result begins with a space, for example " Error Message: x | Error Cause: y".
        // Without a cause, the exception class name is used.
        return " Error Message: " + (ObjectUtils.isNotEmpty(msg) ? msg : "n/a") +
                " | Error Cause: " + (ObjectUtils.isNotEmpty(cause) ? cause : e.getClass().getName());
    }

    /**
     * Prefer an existing templateTask error set within the same operation path.
     * Falls back to exception details when templateTask has not been annotated yet.
     */
    private String resolveTaskErrorMessage(Exception e, TemplateTask templateTask) {
        if (ObjectUtils.isNotEmpty(templateTask) && ObjectUtils.isNotEmpty(templateTask.getErrorMessage())) {
            return templateTask.getErrorMessage();
        }
        if (e == null) {
            return "Unknown error";
        }

        String msg = e.getMessage();
        String cause = LogHelper.getCause(e);
        return " Error Message: " + (ObjectUtils.isNotEmpty(msg) ? msg : "n/a") +
                " | Error Cause: " + (ObjectUtils.isNotEmpty(cause) ? cause : e.getClass().getName());
    }

    /**
     * Prefixes the fallback message with the vmTask's own error message when one is set;
     * otherwise returns the fallback unchanged.
     */
    private String resolveTaskErrorMessage(String fallback, VmTask vmTask) {
        // The task's own error comes first, followed by a space and the fallback.
        if (ObjectUtils.isNotEmpty(vmTask) && ObjectUtils.isNotEmpty(vmTask.getErrorMessage())) {
            return vmTask.getErrorMessage() + " " + fallback;
        }
        return fallback;
    }

    private VmTask buildErrorTask(VmTask vmTask, String entityName, String entityType) {
        String err = String.format("V4: Could not find %s %s on Prism Central", entityType, entityName);
        log.error(err);
        vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                .setErrorMessage(err);
        return vmTask;
    }

    private VmTask failConnectionTask(VmTask vmTask, VmTask.VmOperation op) {
        return VmTask.builder()
                .taskStatus(XpeTask.TaskStatus.COMPLETED)
                .prismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                .errorMessage("Prism Central Connection Failed")
                .vmOperation(op)
                .build();
    }

    public boolean isHcsDeployment() {
        // A missing connection config counts as not HCS.
        return ObjectUtils.isNotEmpty(connectionManager.getConnectionConfig())
                && connectionManager.getConnectionConfig().getDeploymentType() == DeploymentType.HCS;
    }

    private String getPrimaryTemplateUuid(VmTemplateNutanix vmTemplateNutanix) {
        // The image id is preferred over the template's own id. A null template gives null.
        if (ObjectUtils.isNotEmpty(vmTemplateNutanix)
                && ObjectUtils.isNotEmpty(vmTemplateNutanix.getImage())
                && ObjectUtils.isNotEmpty(vmTemplateNutanix.getImage().getId())) {
            return vmTemplateNutanix.getImage().getId();
        }
        return vmTemplateNutanix != null ? vmTemplateNutanix.getId() : null;
    }

    /**
     * Derives the cluster scope from the template's container cluster reference or name.
     * Falls back to a fixed default scope when neither is available.
     */
    private String getClusterScopeFromTemplate(VmTemplateNutanix vmTemplateNutanix) {
        // The cluster reference wins over the container name. "__default_cluster__" keeps the
        // scope from being empty, so the cache and lock keys always have a cluster part.
        if (ObjectUtils.isNotEmpty(vmTemplateNutanix) && ObjectUtils.isNotEmpty(vmTemplateNutanix.getContainer())) {
            if (ObjectUtils.isNotEmpty(vmTemplateNutanix.getContainer().getClusterReference())) {
                return vmTemplateNutanix.getContainer().getClusterReference();
            }
            if (ObjectUtils.isNotEmpty(vmTemplateNutanix.getContainer().getName())) {
                return vmTemplateNutanix.getContainer().getName();
            }
        }
        return "__default_cluster__";
    }

    private String getInternalParentVmName(String templateId) {
        // For example, template "abc" gives "abc_itvm".
        return templateId + "_itvm";
    }

    private boolean isInternalParentVmName(String vmName, String templateId) {
        // Empty inputs never match, so a bare "_itvm" name is not taken as an internal parent.
        if (ObjectUtils.isEmpty(vmName) || ObjectUtils.isEmpty(templateId)) {
            return false;
        }
        return vmName.equals(getInternalParentVmName(templateId));
    }

    private String getClusterScopeFromVm(VirtualMachine virtualMachine) {
        // The same default is used when the VM, its status, or the cluster uuid is missing.
        if (ObjectUtils.isEmpty(virtualMachine) || ObjectUtils.isEmpty(virtualMachine.getStatus())) {
            return "__default_cluster__";
        }
        var clusterReference = virtualMachine.getStatus().getCluster_reference();
        if (ObjectUtils.isNotEmpty(clusterReference) && ObjectUtils.isNotEmpty(clusterReference.getUuid())) {
            return clusterReference.getUuid();
        }
        return "__default_cluster__";
    }

    private List<String> getVmCategoryExtIdsV4(String vmUuid) {
        JsonNode dataNode = getVirtualMachineDataNodeV4(vmUuid);
        if (ObjectUtils.isEmpty(dataNode)) {
            return Collections.emptyList();
        }
        List<String> extIds = new ArrayList<>();
        JsonNode categoriesNode = dataNode.path("categories");
        if (categoriesNode.isArray()) {
            for (JsonNode categoryNode : categoriesNode) {
                String extId = categoryNode.path("extId").asText(null);
                if (ObjectUtils.isNotEmpty(extId)) {
                    // Both stored and queried extIds are normalized, so the contains check in
                    // vmHasCategoryExtId compares like with like.
                    extIds.add(normalizeCategoryExtId(extId));
                }
            }
        }
        return extIds;
    }

    private List<String> getVmCategoryExtIdsV4Strict(String vmUuid) throws ApeException {
        JsonNode dataNode = getVirtualMachineDataNodeV4(vmUuid);
        // The strict variant throws on a failed read. The lenient one above returns an empty list,
        // which a caller cannot tell apart from a VM with no categories.
        if (ObjectUtils.isEmpty(dataNode)) {
            throw new ApeException("V4: failed to read category extIds for VM " + vmUuid);
        }
        List<String> extIds = new ArrayList<>();
        JsonNode categoriesNode = dataNode.path("categories");
        if (categoriesNode.isArray()) {
            for (JsonNode categoryNode : categoriesNode) {
                String extId = categoryNode.path("extId").asText(null);
                if (ObjectUtils.isNotEmpty(extId)) {
                    extIds.add(normalizeCategoryExtId(extId));
                }
            }
        }
        return extIds;
    }

    private JsonNode getVirtualMachineDataNodeV4(String vmUuid) {
        try {
            String apiUrl = hostUrl() + vmmBase() + String.format("/ahv/config/vms/%s", vmUuid);
            Request request = apeRequests.getRequests(apiUrl);
            try (Response response = okHttpClient.newCall(request).execute()) {
                // A non-2xx response or empty body returns null. Exceptions are logged at warn and
                // also return null.
                if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
                    return objectMapper.readTree(response.body().string()).path("data");
                }
            }
        } catch (Exception e) {
            log.warn("V4: GET VM data failed for {}: {}", vmUuid, LogHelper.getCause(e));
        }
        return null;
    }

    private boolean vmHasCategoryExtId(String vmUuid, String catExtId) {
        if (ObjectUtils.isEmpty(vmUuid) || ObjectUtils.isEmpty(catExtId)) return false;
        return getVmCategoryExtIdsV4(vmUuid).contains(normalizeCategoryExtId(catExtId));
    }

    private String getCategoryKeyByExtId(String extId) {
        String normalizedExtId = normalizeCategoryExtId(extId);
        if (ObjectUtils.isEmpty(normalizedExtId)) return null;
        try {
            String apiUrl = hostUrl() + prismBase() + String.format("/config/categories/%s", normalizedExtId);
            Request request = apeRequests.getRequests(apiUrl);
            try (Response response = okHttpClient.newCall(request).execute()) {
                if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
                    return objectMapper.readTree(response.body().string()).path("data").path("key").asText(null);
                }
            }
        } catch (Exception e) {
            log.warn("V4: getCategoryKeyByExtId failed for {}: {}", normalizedExtId, LogHelper.getCause(e));
        }
        return null;
    }

    private long countInternalParentOwnerCategoriesOnVmV4(String vmUuid) {
        List<String> extIds;
        try {
            extIds = getVmCategoryExtIdsV4Strict(vmUuid);
        } catch (Exception e) {
            log.warn("V4: failed to count owner categories on VM {}: {}", vmUuid, LogHelper.getCause(e));
            // -1 means the VM's categories could not be read. It is kept apart from 0, which means
            // the read succeeded and no owner category was found.
            return -1;
        }
        long count = 0;
        for (String extId : extIds) {
            // Each category costs one more GET, so a VM with N categories takes N+1 requests. A
            // failed key lookup passes null on.
            if (isInternalParentOwnerCategoryKey(getCategoryKeyByExtId(extId))) {
                count++;
            }
        }
        return count;
    }

    /**
     * Lowercase hex, two characters per byte, so the 32-byte digest becomes 64 characters.
     */
    private String sha256Hex(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            // If hashing fails, the input is returned unhashed.
            return value;
        }
    }

    /**
     * Returns a cluster-scoped owner value used in the internal-parent category,
     * hashed from the cluster scope and the template UUID.
     */
    private String getInternalParentScopeCategoryValue(String prismTemplateUuid, String clusterScope) {
        if (ObjectUtils.isEmpty(prismTemplateUuid) || ObjectUtils.isEmpty(clusterScope)) {
            // When either part is empty, the cluster scope is returned unhashed and possibly null,
            // so this value is not always a 24-character hash.
            return clusterScope;
        }
        String scopedKey = clusterScope + "::" + prismTemplateUuid;
        // Keeps the first 24 hex characters (96 bits) of the 64-character digest. For example,
        // "clusterA::tmpl-1" is hashed whole and cut to 24 characters, so one template gets a
        // different owner value on each cluster.
        return sha256Hex(scopedKey).substring(0, 24);
    }

    private String getInternalParentVmKey(String templateId, String clusterScope) {
        // For example, template T on cluster C gives "internal_parent_vm_uuid:T::C".
        return "internal_parent_vm_uuid:" + templateId + "::" + clusterScope;
    }

    private String getInternalParentOwnerCategoryKey(String templateId) {
        return "hcs_itvm_owner_" + templateId;
    }

    private Object getCategoryMutationLock(String prismTemplateUuid, String clusterScope) {
        // Caffeine's get computes the value atomically, so concurrent callers with the same
        // template and cluster receive the same lock object while it is cached. The cache is
        // static, so the lock is shared by every instance of this service.
        return categoryMutationLocks.get(prismTemplateUuid + "::" + clusterScope, k -> new Object());
    }

    private void registerInternalParentVmMapping(String templateId, String clusterScope, String vmUuid) {
        // Nothing is cached unless template, cluster and VM uuid are all present.
        if (ObjectUtils.isEmpty(templateId) || ObjectUtils.isEmpty(clusterScope) || ObjectUtils.isEmpty(vmUuid)) {
            return;
        }
        String key = getInternalParentVmKey(templateId, clusterScope);
        internalParentVmCacheByKey.put(key, vmUuid);
    }

    private void unregisterTemplateMapping(String templateId, String clusterScope) {
        if (ObjectUtils.isEmpty(templateId) || ObjectUtils.isEmpty(clusterScope)) {
            return;
        }
        String key = getInternalParentVmKey(templateId, clusterScope);
        // The same key is evicted from the local cache and from the shared VirtualMachineCache.
        internalParentVmCacheByKey.invalidate(key);
        virtualMachineCache.removeTemplateVmId(key);
    }

    public VmTask addVMToCategoryInternal(String vmName, String vmUuid, String catKey, String catValue) {
        // For example, key "k" and VM "vm1" give the display name "k_+_vm1".
        String dName = catKey + "_+_" + vmName;
        VmTask vmTask = VmTask.builder()
                .vmOperation(VmTask.VmOperation.ADD_CATEGORY)
                .taskIterationCounter(1)
                .name(dName)
                .build();

        try {
            String catExtId = getCategoryExtId(catKey, catValue);
            if (ObjectUtils.isEmpty(catExtId)) {
                // Category not found — create it then retry lookup
                TemplateTask tmp = TemplateTask.builder()
                        .templateOperation(TemplateTask.TemplateOperation.PREPARE).id(catKey).build();
                // The outcome of creation is judged only by the second lookup. If it still finds
                // nothing, the check below fails the task.
                createCategory(catKey, catValue, tmp);
                catExtId = getCategoryExtId(catKey, catValue);
            }

            if (ObjectUtils.isEmpty(catExtId)) {
                vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                        .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                        .setErrorMessage("V4: Failed to resolve/create category " + catKey + "/" + catValue);
                return vmTask;
            }

            return associateCategoryExtIdWithVm(vmUuid, vmName, catExtId, vmTask);
        } catch (Exception e) {
            // Any exception fails the task, but an error message already set on vmTask takes
            // precedence over the exception text.
            return failTask(vmTask, e);
        }
    }

}

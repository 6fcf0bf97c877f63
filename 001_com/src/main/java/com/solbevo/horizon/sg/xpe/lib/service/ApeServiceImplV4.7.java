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
import com.solbevo.horizon.sg.xpe.lib.utils.FileProcessor;
import com.solbevo.horizon.sg.xpe.model.NutanixVmCustomization;
import com.solbevo.horizon.sg.xpe.model.TemplateTask;
import com.solbevo.horizon.sg.xpe.model.VirtualMachine.VirtualMachine;
import com.solbevo.horizon.sg.xpe.model.VmTask;
import com.solbevo.horizon.sg.xpe.model.XpeTask;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.NetworkConfigNutanix;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.SubnetConfigNutanix;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.VmTemplateNutanix;
import com.vmware.vwsa.utils.LogHelper;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.ObjectUtils;

@Slf4j
public class ApeServiceImplV4 {

    // -------------------------------------------------------------------------
    // Dependencies
    // -------------------------------------------------------------------------

    private final OkHttpClient okHttpClient;
    private final ApeRequests apeRequests;
    private final ConnectionManager connectionManager;
    private final FileProcessor fileProcessor;
    private final VirtualMachineCache virtualMachineCache;
    /**
     * The cache holds at most 500 parent VMs. Only non-empty lookups are stored, so a failed fetch
     * is retried on the next miss.
     */
    private final Cache<String, VirtualMachine> parentVmCacheByUuid = Caffeine.newBuilder()
            .maximumSize(500)
            .build();
    ObjectMapper objectMapper = CustomObjectMapper.getInstance();
    
    /**
     * An accepted result has a null error. A failed result carries only the error and no task
     * UUID.
     */
    private static final class CreatePostResult {
        private final String taskUuid;
        private final String error;
        private CreatePostResult(String taskUuid, String error) {
            this.taskUuid = taskUuid;
            this.error = error;
        }
        static CreatePostResult accepted(String taskUuid) { return new CreatePostResult(taskUuid, null); }
        static CreatePostResult failed(String error) { return new CreatePostResult(null, error); }
        boolean isAccepted() { return error == null; }
        /**
         * This mutates and returns the given task, marking it COMPLETED with Prism status FAILED
         * and the stored error.
         */
        VmTask failTask(VmTask vmTask) {
            vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                    .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                    .setErrorMessage(error);
            return vmTask;
        }
    }
    
    /**
     * Sleeps before replaying the create POST, with the Prism-supplied
     * {@code retryAfterMs} capped by {@link #capReplayRetryAfter}.
     */
    public void sleepBeforeClonePostReplay(long retryAfterMs, int attempt, String dName) {
        sleepBeforeRequestRetry(capReplayRetryAfter(retryAfterMs), attempt, "create POST " + dName);
    }

    /** Negative values map to -1; other values are capped at 30 seconds. */
    public static long capReplayRetryAfter(long retryAfterMs) {
        // A negative input always becomes -1, and anything else is capped at 30000 ms. For
        // example, 45000 becomes 30000, while 5000 stays 5000.
        return retryAfterMs < 0
                ? -1L
                : Math.min(retryAfterMs, 30000L);
    }

    private VirtualMachine getParentVirtualMachineForClone(String parentVmUuid, VmTask vmTask) {
        //  try to get the parent VM from the cache by Parent VM UUID
        VirtualMachine cachedParentVm = parentVmCacheByUuid.getIfPresent(parentVmUuid);
        if (ObjectUtils.isNotEmpty(cachedParentVm)) {
            log.info("Parent VM cache hit for Parent VM UUID: {}", parentVmUuid);
            return cachedParentVm;
        }

        //  if the parent VM is not in the cache, fetch it from Prism Central and store it in the cache
        log.info("Parent VM cache miss for Parent VM UUID: {}. Fetching from Prism Central.", parentVmUuid);
        VirtualMachine parentVm = getVirtualMachineById(parentVmUuid);
        if (ObjectUtils.isNotEmpty(parentVm)) {
            parentVmCacheByUuid.put(parentVmUuid, parentVm);
        }
        return parentVm;
    }

    // Deploy VM+addVm2category : -- Combined
    public VmTask deployVirtualMachineTaskH8(VmTemplateNutanix vmTemplateNutanix, NutanixVmCustomization nutanixVmCustomization) throws ApeException {
        try {
            if (ObjectUtils.isEmpty(connectionManager.getConnectionConfig())) {
                throw new ApeException("Prism Central Connection Failed");
            }

            // The key has the form "<templateName>_+_<vmId>", for example "tmpl_+_vm01". It must
            // match the dName built in addVMToCategory and deployVm, and it is the key used with
            // virtualMachineCache.
            String dName = vmTemplateNutanix.getName() + "_+_" + nutanixVmCustomization.getVmId();
            String vmName = nutanixVmCustomization.getVmId();

            VmTask deployTask = deployVm(vmTemplateNutanix, nutanixVmCustomization);
            // Both statuses must match. A completed task whose Prism status is not SUCCEEDED still
            // goes to rollback.
            if (!deployTask.getTaskStatus().equals(XpeTask.TaskStatus.COMPLETED) ||
                    !deployTask.getPrismCentralTaskStatus().equals(XpeTask.PrismCentralTaskStatus.SUCCEEDED)) {
                return rollbackFailedCreate(deployTask, dName);
            }

            String actualVmUuid = deployTask.getId();
            if (ObjectUtils.isEmpty(actualVmUuid)) {
                throw unresolvedCreatedVmUuid("deploy", deployTask, vmName);
            }
            log.info("V4: Resolved deployed VM UUID {} for name '{}'", actualVmUuid, vmName);
            deployTask.setId(actualVmUuid);

            VmTask catTask = addVMToCategoryWithRetry(vmName, actualVmUuid, vmTemplateNutanix.getId(), vmTemplateNutanix.getName());
            if (!catTask.getTaskStatus().equals(XpeTask.TaskStatus.COMPLETED) ||
                    !catTask.getPrismCentralTaskStatus().equals(XpeTask.PrismCentralTaskStatus.SUCCEEDED)) {
                log.error("Failed to add deployed VM {} to category. Error: {}", dName, catTask.getErrorMessage());
                // The VM is deleted before throwing, so a deployed VM is not left without its
                // template category.
                deleteClonedVmWithRetry(dName, actualVmUuid);
                // The thrown exception carries catTask, so the catch below returns that task
                // rather than a generic one.
                throw new ApeException(catTask.getErrorMessage(), catTask);
            }

            // The cache is updated only after both the deploy and the category association
            // succeeded.
            virtualMachineCache.setTemplateVmId(dName, actualVmUuid);
            return deployTask;
        } catch (ApeException e) {
            // An ApeException is turned into a returned task with COMPLETED/FAILED status. A
            // generic DEPLOY_VM task is built only when the exception carries none.
            return e.getXpeTask() != null ? (VmTask) e.getXpeTask() : VmTask.builder()
                    .taskStatus(XpeTask.TaskStatus.COMPLETED).prismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED).errorMessage(resolveTaskErrorMessage(e, (VmTask) null)).vmOperation(VmTask.VmOperation.DEPLOY_VM).build();
        }
    }

    public VmTask deployVm(VmTemplateNutanix vmTemplateNutanix, NutanixVmCustomization nutanixVmCustomization) throws ApeException {
        String dName = vmTemplateNutanix.getName() + "_+_" + nutanixVmCustomization.getVmId();
        VmTask vmTask = VmTask.builder().vmOperation(VmTask.VmOperation.DEPLOY_VM).taskIterationCounter(1).name(dName).build();
        try {

            String vmName = nutanixVmCustomization.getVmId();
            String vmId = nutanixVmCustomization.getVmId();

            // Config overrides for the deployed VM, sent under overrideVmConfigMap
            Map<String, Object> resources = new LinkedHashMap<>();
            resources.put("name", vmName);
            resources.put("numThreadsPerCore", vmTemplateNutanix.getVmSpec().getNumThreadsPerCore());
            resources.put("numCoresPerSocket", vmTemplateNutanix.getVmSpec().getNumVcpusPerSocket());
            resources.put("numSockets", vmTemplateNutanix.getVmSpec().getNumSockets());
            // The cast to long comes before the multiplications, so the byte count is computed in
            // long arithmetic. For example, 16384 MiB * 1024 * 1024 = 17179869184, which would
            // overflow an int.
            resources.put("memorySizeBytes", (long) vmTemplateNutanix.getVmSpec().getMemorySizeMib() * 1024 * 1024);

            // One NIC per configured subnet, linked by the subnet UUID in networkInfo.subnet.extId
            if (vmTemplateNutanix.getNetwork() != null
                    && ((NetworkConfigNutanix) vmTemplateNutanix.getNetwork()).getSubnets() != null) {
                List<Map<String, Object>> nics = new ArrayList<>();
                for (SubnetConfigNutanix subnet : ((NetworkConfigNutanix) vmTemplateNutanix.getNetwork()).getSubnets()) {
                    Map<String, Object> backingInfo = new LinkedHashMap<>();
                    backingInfo.put("isConnected", true);
                    // A MAC address is sent only when one is supplied for the subnet.
                    if (ObjectUtils.isNotEmpty(subnet.getMacAddress())) {
                        // Keep the MAC supplied for this subnet
                        backingInfo.put("macAddress", subnet.getMacAddress());
                    }
                    Map<String, Object> nic = new LinkedHashMap<>();
                    nic.put("backingInfo", backingInfo);
                    // Map.of rejects null values, so a subnet with a null UUID throws here. The
                    // exception is caught below and reported as a failed task.
                    nic.put("networkInfo", Map.of(
                            "nicType", "NORMAL_NIC",
                            "subnet", Map.of("extId", subnet.getUuid()),
                            "vlanMode", "ACCESS"
                    ));
                    nics.add(nic);
                }
                resources.put("nics", nics);
            }
            if (nutanixVmCustomization.getCloudInit() != null) {
                // Placeholders are filled in for this vmId before the header check and the
                // encoding.
                String rawUserData = fileProcessor.replaceValuesInFile(vmId, nutanixVmCustomization.getCloudInit().getUser_data());
                // User data without a #cloud-config header is wrapped in a minimal
                // cloud-config; the result is base64-encoded for cloudInitScript.value.
                String cloudInitValue = ensureCloudConfigHeader(rawUserData, vmId);
                String encodedCloudInit = Base64.getEncoder()
                        .encodeToString(cloudInitValue.getBytes(StandardCharsets.UTF_8));

                resources.put("guestCustomization", buildCloudInitGuestCustomization(encodedCloudInit));
            }

            Map<String, Object> overrideMap = new LinkedHashMap<>();
            // There is a single override entry keyed "0", matching numberOfVms = 1.
            overrideMap.put("0", resources);

            // Build request body; versionId is only sent when present
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("numberOfVms", 1);
            body.put("clusterReference", vmTemplateNutanix.getContainer().getClusterReference());
            // versionId is omitted when empty.
            if (ObjectUtils.isNotEmpty(vmTemplateNutanix.getImage().getVersionId())) {
                body.put("versionId", vmTemplateNutanix.getImage().getVersionId());
            }
            body.put("overrideVmConfigMap", overrideMap);
            String templateId = vmTemplateNutanix.getImage().getId();
            String apiUrl = hostUrl() + vmmBase() + String.format("/content/templates/%s/$actions/deploy", templateId);
            String jsonBody = objectMapper.writeValueAsString(body);
            log.info("V4: DeployTemplate templateId={} clusterReference={} versionId={} vmName={} url={}",
                    templateId, body.get("clusterReference"), body.get("versionId"), vmName, apiUrl);
            log.debug("V4: DeployTemplate request body: {}", jsonBody);
            CreatePostResult post = postCreateWithReplay(
                    "deploy POST", apiUrl, jsonBody, null,
                    nutanixVmCustomization.getRequestId(), dName);
            // A rejected POST marks the task failed with the POST error, and no polling happens.
            if (!post.isAccepted()) return post.failTask(vmTask);
            // No VM UUID is known yet, so the task is polled with an empty one.
            return pollAndValidateTask("", vmTask,post.taskUuid);

        } catch (Exception e) {
            return failTask(vmTask, e);
        }
    }

    private String ensureCloudConfigHeader(String rawUserData, String hostname) {
        if (ObjectUtils.isEmpty(rawUserData)) {
            return rawUserData;
        }
        // The header match is exact and case-sensitive at position 0. Leading whitespace or a
        // different case gets the wrapper.
        if (rawUserData.startsWith("#cloud-config")) {
            return rawUserData;
        }

        // The script is embedded as base64, so its quotes and newlines cannot break the YAML. The
        // whole YAML is later base64-encoded again.
        String scriptB64 = Base64.getEncoder().encodeToString(rawUserData.getBytes(StandardCharsets.UTF_8));

        StringBuilder yaml = new StringBuilder();
        yaml.append("#cloud-config").append('\n');

        if (ObjectUtils.isNotEmpty(hostname)) {
            // Double quotes in the hostname are backslash-escaped to keep the YAML string valid.
            // For example, vm"1 becomes "vm\"1".
            yaml.append("hostname: \"").append(hostname.replace("\"", "\\\"")).append("\"\n");
        }

        yaml.append("write_files:\n");
        // This path appears three times: it is written, run, then deleted. All three copies must
        // stay identical.
        yaml.append("  - path: ").append("C:\\Windows\\Temp\\hzn_customize.ps1").append('\n');
        yaml.append("    encoding: b64\n");
        yaml.append("    content: ").append(scriptB64).append('\n');
        yaml.append("runcmd:\n");
        yaml.append("  - ['powershell.exe', '-ExecutionPolicy', 'Bypass', '-NoProfile', '-File', '")
                .append("C:\\Windows\\Temp\\hzn_customize.ps1")
                .append("']\n");
        // runcmd entries run in order, so the script is deleted only after PowerShell has run it.
        yaml.append("  - ['cmd.exe', '/c', 'del', '/f', '/q', '")
                .append("C:\\Windows\\Temp\\hzn_customize.ps1")
                .append("']\n");
        return yaml.toString();
    }

    // -------------------------------------------------------------------------
    // VM Operations
    // -------------------------------------------------------------------------

    // Wraps base64 user data in the V4 CloudInit guest customization structure.
    private Map<String, Object> buildCloudInitGuestCustomization(String encodedUserData) {
        Map<String, Object> cloudInitScript = new LinkedHashMap<>();
        cloudInitScript.put("$objectType", "vmm.v4.ahv.config.Userdata");
        cloudInitScript.put("value", encodedUserData);
        Map<String, Object> config = new LinkedHashMap<>();
        config.put("$objectType", "vmm.v4.ahv.config.CloudInit");
        config.put("datasourceType", "CONFIG_DRIVE_V2");
        config.put("cloudInitScript", cloudInitScript);
        return Map.of("config", config);
    }

    public String getNewlyDeployedVmUuid(String vmName) {
        try {
            // Up to 10 same-named VMs are fetched, because earlier VMs with this name may exist.
            // Categories and createTime choose among them.
            String apiUrl = hostUrl() + vmmBase() + "/ahv/config/vms"
                    + String.format("?$filter=name eq '%s'&$limit=10", escapeFilterValue(vmName));
            Request request = apeRequests.getRequests(apiUrl);
            try (Response response = okHttpClient.newCall(request).execute()) {
                if (!response.isSuccessful() || !ObjectUtils.isNotEmpty(response.body())) {
                    if (response != null) {
                        log.warn("V4: getNewlyDeployedVmUuid('{}') HTTP {} — falling through to null", vmName, response.code());
                    }
                    return null;
                }
                JsonNode json = objectMapper.readTree(response.body().string());
                JsonNode dataNode = json.path("data");
                if (dataNode.isMissingNode() || !dataNode.isArray()) {
                    return null;
                }
                // This counts every VM matched by name, including the skipped ones. It is used
                // only in the warning below.
                long preExisting = dataNode.size();
                // Among the VMs without categories, pick the one with the newest createTime
                // and use the last segment of its extId.
                String latestUuid = null;
                long latestCreate = -1L;
                for (JsonNode vm : dataNode) {
                    JsonNode categories = vm.path("categories");
                    // A VM counts as uncategorized when categories is missing, an empty array, an
                    // empty object, or a JSON null or scalar.
                    boolean hasNoCategory = categories.isMissingNode()
                            || (categories.isArray() && categories.isEmpty())
                            || (!categories.isArray() && !categories.isObject())
                            || (categories.isObject() && categories.isEmpty());
                    if (!hasNoCategory) {
                        continue;
                    }
                    String extId = vm.path("extId").asText(null);
                    if (ObjectUtils.isEmpty(extId)) continue;
                    // When createTime is missing or not numeric, it reads as -1. On ties, and in
                    // that case, the first uncategorized candidate is kept.
                    long createMs = vm.path("createTime").asLong(-1L);
                    if (latestUuid == null || createMs > latestCreate) {
                        // Only the last colon-separated segment of extId is kept. For example,
                        // "a:b:c" becomes "c", and an extId with no colon is kept whole.
                        String[] parts = extId.split(":");
                        latestUuid = parts[parts.length - 1];
                        latestCreate = createMs;
                    }
                }
                if (ObjectUtils.isNotEmpty(latestUuid)) {
                    log.info("V4: getNewlyDeployedVmUuid('{}') resolved to {}", vmName, latestUuid);
                    return latestUuid;
                }
                log.warn("V4: getNewlyDeployedVmUuid('{}') — {} VMs found but all have categories", vmName, preExisting);
                return null;
            }
        } catch (Exception e) {
            log.warn("V4: getNewlyDeployedVmUuid('{}') failed: {}", vmName, LogHelper.getCause(e));
            return null;
        }
    }

    /**
     * Looks up a VM's extId by exact name with V4 {@code ?$filter=name eq '<name>'}.
     * Returns the first match, or null when none is found or the call fails.
     */
    public String getVmUuidByName(String vmName) {
        try {
            String apiUrl = hostUrl() + vmmBase() + "/ahv/config/vms"
                    + String.format("?$filter=name eq '%s'&$limit=1", escapeFilterValue(vmName));
            Request request = apeRequests.getRequests(apiUrl);
            try (Response response = okHttpClient.newCall(request).execute()) {
                // Unlike getNewlyDeployedVmUuid, this returns the raw extId without splitting on
                // ':'.
                if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
                    JsonNode json = objectMapper.readTree(response.body().string());
                    JsonNode dataNode = json.path("data");
                    if (dataNode.isArray() && dataNode.size() > 0) {
                        String extId = dataNode.get(0).path("extId").asText(null);
                        log.info("V4: getVmUuidByName('{}') resolved to {}", vmName, extId);
                        return extId;
                    }
                }
            }
        } catch (Exception e) {
            log.warn("V4: getVmUuidByName('{}') failed: {}", vmName, LogHelper.getCause(e));
        }
        return null;
    }

    // Quotes inside an OData string literal are escaped by doubling them.
    private static String escapeFilterValue(String value) {
        // For example, vm'1 becomes vm''1. Null passes through unchanged.
        return value == null ? null : value.replace("'", "''");
    }

    // VmCategory creation
    public VmTask addVMToCategory(String vmName, String vmUuid, String dTemplateId, String dTemplateName) {
        String dName = dTemplateName + "_+_" + vmName;
        VmTask vmTask = VmTask.builder().vmOperation(VmTask.VmOperation.ADD_CATEGORY).taskIterationCounter(1).name(dName).build();
        try {
            // Create the template's category when it does not exist yet
            String catExtId = getCategoryExtId(dTemplateId, dTemplateName);
            if (ObjectUtils.isEmpty(catExtId)) {
                TemplateTask tmpTask = TemplateTask.builder().templateOperation(TemplateTask.TemplateOperation.PREPARE)
                            .id(dTemplateId).build();
                createCategory(dTemplateId, dTemplateName, tmpTask);
                catExtId = getCategoryExtId(dTemplateId, dTemplateName);
            }
            return associateCategoryExtIdWithVm(vmUuid, vmName, catExtId, vmTask);
        } catch (Exception e) {
            return failTask(vmTask, e);
        }
    }

    private VmTask associateCategoryExtIdWithVm(String vmUuid, String vmName, String catExtId,
                                                VmTask vmTask) {
        try {
            // Idempotency: skip the associate call when the VM already has the category.
            if (isVmAlreadyInCategory(vmUuid, catExtId)) {
                log.info("V4: VM {} already has category extId {}. Skipping associate call.", vmUuid, catExtId);
                vmTask.setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                      .setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED);
                return vmTask;
            }

            // The etag is read immediately before the POST and sent with it.
            String etag = getVirtualMachineEtagV4Api(vmUuid);
            String apiUrl = hostUrl() + vmmBase() + String.format("/ahv/config/vms/%s/$actions/associate-categories", vmUuid);
            // If the category still could not be resolved after creation, catExtId is null and
            // Map.of throws. That is reported through failTask.
            Map<String, Object> body = Map.of("categories", java.util.List.of(
                    Map.of("extId", catExtId)));
            String jsonBody = objectMapper.writeValueAsString(body);
            Request request = apeRequests.postRequests(apiUrl, jsonBody, etag);
            try (Response response = okHttpClient.newCall(request).execute()) {
                if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
                    String taskUuid = extractTaskExtId(response);
                    // A task that fails only because the category is already present is converted
                    // to success.
                    return normalizeDuplicateCategoryAssociateTask(
                            pollAndValidateTask(vmUuid, vmTask, taskUuid));
                }
                // 409 = category already associated to this VM; treated as success.
                if (response.code() == 409) {
                    log.info("V4: associate-categories HTTP 409 for VM {} — category already associated.", vmName);
                    vmTask.setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                          .setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED);
                    return vmTask;
                }
                return handleHttpError(response, vmTask);
            }
        } catch (Exception e) {
            return failTask(vmTask, e);
        }
    }

    /**
     * Only a COMPLETED task with Prism status FAILED and a duplicate-association message is
     * changed. Its status becomes SUCCEEDED and the error is cleared. Everything else is returned
     * unchanged.
     */
    private VmTask normalizeDuplicateCategoryAssociateTask(VmTask vmTask) {
        if (vmTask == null
                || !XpeTask.TaskStatus.COMPLETED.equals(vmTask.getTaskStatus())
                || !XpeTask.PrismCentralTaskStatus.FAILED.equals(vmTask.getPrismCentralTaskStatus())
                || !isDuplicateCategoryAssociateError(vmTask.getErrorMessage())) {
            return vmTask;
        }

        log.info("V4: category associate for VM {} already satisfied ({}). Treating as success.",
                vmTask.getName(), vmTask.getErrorMessage());
        vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED)
                .setErrorMessage(null);
        return vmTask;
    }

    private boolean isDuplicateCategoryAssociateError(String errorMessage) {
        if (ObjectUtils.isEmpty(errorMessage)) {
            return false;
        }
        // Locale.ROOT keeps the lowercasing, and so the phrase matching, independent of the
        // default locale.
        String msg = errorMessage.toLowerCase(Locale.ROOT);
        return msg.contains("duplicate values")
                || msg.contains("already associated")
                || msg.contains("already exists")
                || msg.contains("already present");
    }

    /** Returns true when the VM already has the given category extId; false for an empty extId. */
    private boolean isVmAlreadyInCategory(String vmUuid, String catExtId) {
        // An empty extId never counts as present, so the associate path runs.
        if (ObjectUtils.isEmpty(catExtId)) {
            return false;
        }
        return vmHasCategoryExtId(vmUuid, catExtId);
    }

}

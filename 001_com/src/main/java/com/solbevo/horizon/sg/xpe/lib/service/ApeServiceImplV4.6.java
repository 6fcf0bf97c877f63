package com.solbevo.horizon.sg.xpe.lib.service;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solbevo.horizon.sg.xpe.lib.cache.VirtualMachineCache;
import com.solbevo.horizon.sg.xpe.lib.config.ApeRequests;
import com.solbevo.horizon.sg.xpe.lib.config.ConnectionManager;
import com.solbevo.horizon.sg.xpe.lib.config.CustomObjectMapper;
import com.solbevo.horizon.sg.xpe.lib.exceptions.ApeException;
import com.solbevo.horizon.sg.xpe.lib.utils.FileProcessor;
import com.solbevo.horizon.sg.xpe.model.NutanixVmCustomization;
import com.solbevo.horizon.sg.xpe.model.VirtualMachine.VirtualMachine;
import com.solbevo.horizon.sg.xpe.model.VmTask;
import com.solbevo.horizon.sg.xpe.model.XpeTask;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.NetworkConfigNutanix;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.SubnetConfigNutanix;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.VmTemplateNutanix;
import com.vmware.vwsa.utils.LogHelper;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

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
    private final FileProcessor fileProcessor;
    private final VirtualMachineCache virtualMachineCache;
    ObjectMapper objectMapper = CustomObjectMapper.getInstance();

    private VmTask cloneVirtualMachineTaskHcs(VmTemplateNutanix vmTemplateNutanix, NutanixVmCustomization nutanixVmCustomization) throws ApeException {
        VmTask cloneVmTask = VmTask.builder().vmOperation(VmTask.VmOperation.CLONE_VM).build();
        if (ObjectUtils.isEmpty(connectionManager.getConnectionConfig())) {
            return failConnectionTask(cloneVmTask, VmTask.VmOperation.CLONE_VM);
        }
        try {
            // Display name used in logs and as the cache key, e.g. template "tmpl" and vmId
            // "vm-01" give "tmpl_+_vm-01".
            String dName = vmTemplateNutanix.getName() + "_+_" + nutanixVmCustomization.getVmId();
            String vmName = nutanixVmCustomization.getVmId();
            cloneVmTask = cloneVirtualMachine(vmTemplateNutanix, nutanixVmCustomization);
            // Success requires both COMPLETED and SUCCEEDED. COMPLETED alone includes failed Prism
            // Central tasks.
            if (cloneVmTask.getTaskStatus().equals(XpeTask.TaskStatus.COMPLETED) &&
                    cloneVmTask.getPrismCentralTaskStatus().equals(XpeTask.PrismCentralTaskStatus.SUCCEEDED)) {
                log.info("V4 HCS: Successfully cloned VM {} with Template Name {}", dName, vmTemplateNutanix.getName());
                // The clone task's id is the new VM's UUID. If it is empty after a successful
                // task, a VM may exist that cannot be cleaned up, hence the orphan error instead
                // of a plain failure.
                String actualClonedVmUuid = cloneVmTask.getId();
                if (ObjectUtils.isEmpty(actualClonedVmUuid)) {
                    throw unresolvedCreatedVmUuid("clone", cloneVmTask, vmName);
                }
                log.info("V4 HCS: Resolved cloned VM UUID {} for name '{}'", actualClonedVmUuid, vmName);
                VmTask powerOnTask = powerOnVm(vmTemplateNutanix, vmName, actualClonedVmUuid, null);
                if (powerOnTask.getTaskStatus().equals(XpeTask.TaskStatus.COMPLETED) &&
                        powerOnTask.getPrismCentralTaskStatus().equals(XpeTask.PrismCentralTaskStatus.SUCCEEDED)) {
                    // finalizeClonedVm deletes the cloned VM and throws ApeException on any failure.
                    return finalizeClonedVm(vmTemplateNutanix, cloneVmTask, dName, vmName, actualClonedVmUuid);
                } else {
                    log.error("V4 HCS: Failed to power on cloned VM {}. Error: {}", dName, powerOnTask.getErrorMessage());
                    deleteVm(dName, actualClonedVmUuid);
                    throw new ApeException(powerOnTask.getErrorMessage(), cloneVmTask);
                }
            } else {
                return handleCloneFailure(cloneVmTask, dName);
            }
        } catch (ApeException e) {
            cloneVmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                    .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                    .setErrorMessage(resolveTaskErrorMessage(e, cloneVmTask));
            return cloneVmTask;
        }
    }

    /**
     * Removes inherited categories and adds the VM to the source-template
     * category, each retried up to 3 times. Returns the success {@link VmTask} when both
     * steps succeed; on any failure deletes the created VM (with retry) and throws
     * {@link ApeException}.
     */
    private VmTask finalizeClonedVm(VmTemplateNutanix vmTemplateNutanix, VmTask cloneVmTask,
                                    String dName, String vmName, String actualClonedVmUuid) throws ApeException {
        // Inherited-category removal must succeed before the template category is added. A failure
        // at either step deletes the VM with retry and then throws.
        if (!disassociateInheritedCategoriesWithRetry(vmName, actualClonedVmUuid)) {
            String err = "V4: could not remove inherited categories from VM " + dName
                    + " (vmUuid=" + actualClonedVmUuid + ") after 3 attempts";
            log.error(err);
            deleteClonedVmWithRetry(dName, actualClonedVmUuid);
            throw new ApeException(err, cloneVmTask);
        }
        VmTask catTask = addVMToCategoryWithRetry(vmName, actualClonedVmUuid,
                vmTemplateNutanix.getId(), vmTemplateNutanix.getName());
        if (catTask.getTaskStatus().equals(XpeTask.TaskStatus.COMPLETED) &&
                catTask.getPrismCentralTaskStatus().equals(XpeTask.PrismCentralTaskStatus.SUCCEEDED)) {
            // The cache gets the VM id only after category removal and addition both succeed, so a
            // VM that is about to be deleted is never cached.
            virtualMachineCache.setTemplateVmId(dName, actualClonedVmUuid);
            return cloneVmTask;
        }
        log.error("Failed to add VM {} with Template Name {} to category. Error: {}",
                dName, vmTemplateNutanix.getName(), catTask.getErrorMessage());
        deleteClonedVmWithRetry(dName, actualClonedVmUuid);
        throw new ApeException(catTask.getErrorMessage(), cloneVmTask);
    }

    /** Disassociates inherited categories, retrying up to 3 times. */
    private boolean disassociateInheritedCategoriesWithRetry(String vmName, String vmUuid) {
        for (int attempt = 1; attempt <= 3; attempt++) {
            if (disassociateAllInheritedCategories(vmName, vmUuid)) {
                return true;
            }
            log.warn("V4: disassociate inherited categories for VM {} (vmUuid={}) failed (attempt {}/{})",
                    vmName, vmUuid, attempt, 3);
            if (attempt < 3) {
                // -1L passes no Retry-After hint. With 3 attempts there are at most 2 sleeps,
                // because none follows the last attempt.
                sleepBeforeRequestRetry(-1L, attempt, "disassociate categories " + vmUuid);
            }
        }
        return false;
    }

    /** Adds the VM to its source-template category, retrying up to 3 times. */
    private VmTask addVMToCategoryWithRetry(String vmName, String vmUuid, String templateId, String templateName) {
        VmTask catTask = null;
        for (int attempt = 1; attempt <= 3; attempt++) {
            catTask = addVMToCategory(vmName, vmUuid, templateId, templateName);
            if (catTask != null
                    && catTask.getTaskStatus().equals(XpeTask.TaskStatus.COMPLETED)
                    && catTask.getPrismCentralTaskStatus().equals(XpeTask.PrismCentralTaskStatus.SUCCEEDED)) {
                return catTask;
            }
            log.warn("V4: add-to-category for VM {} (vmUuid={}) failed (attempt {}/{}): {}",
                    vmName, vmUuid, attempt, 3,
                    catTask == null ? "null task" : catTask.getErrorMessage());
            if (attempt < 3) {
                sleepBeforeRequestRetry(-1L, attempt, "add-to-category " + vmUuid);
            }
        }
        // catTask is null here only if every attempt returned null. A failed task is built so the
        // caller can still read its statuses.
        if (catTask == null) {
            catTask = failTask(VmTask.builder().vmOperation(VmTask.VmOperation.ADD_CATEGORY).name(vmName).build(),
                    new ApeException("V4: add-to-category returned no task for VM " + vmName));
        }
        return catTask;
    }

    /**
     * Deletes the just-created VM with retry to undo a partially successful create.
     * Returns normally if the VM is deleted (including already-absent 404).
     * Throws {@link ApeException} containing {@code ORPHAN_CLEANUP_NEEDED_ON_PC} if all
     * attempts fail.
     */
    private void deleteClonedVmWithRetry(String dName, String vmUuid) {
        RuntimeException lastFailure = null;
        for (int attempt = 1; attempt <= 3; attempt++) {
            try {
                deleteVm(dName, vmUuid);
                return;
            } catch (RuntimeException e) {
                // A 404 during cleanup counts as success: the VM is already gone, so nothing is
                // left to orphan.
                if (isVmNotFound(e)) {
                    log.info("V4: cleanup delete of created VM {} (vmUuid={}): VM not found, already removed",
                            dName, vmUuid);
                    return;
                }
                lastFailure = e;
                log.warn("V4: cleanup delete of created VM {} (vmUuid={}) failed (attempt {}/{}): {}",
                        dName, vmUuid, attempt, 3, LogHelper.getCause(e));
                if (attempt < 3) {
                    sleepBeforeRequestRetry(-1L, attempt, "cleanup delete " + vmUuid);
                }
            }
        }
        // lastFailure is always set once the loop ends without returning; the "n/a" branch only
        // guards that rule.
        String cause = lastFailure == null ? "n/a" : LogHelper.getCause(lastFailure);
        log.error("V4: cleanup delete of created VM {} (vmUuid={}) failed after {} attempts; "
                + "VM left on Prism Central. Last error: {}", dName, vmUuid, 3, cause);
        // ApeException is thrown here without a throws clause, so it is unchecked. The catch in
        // cloneVirtualMachineTaskHcs therefore also receives this orphan error from
        // finalizeClonedVm and records it on the task.
        throw new ApeException("ORPHAN_CLEANUP_NEEDED_ON_PC: created VM " + vmUuid + " ("
                + dName + ") could not be removed after 3"
                + " attempts. Cause: " + cause, lastFailure);
    }

    private VmTask handleCloneFailure(VmTask cloneVmTask, String dName) throws ApeException {
        log.error("Failed to clone VM {}. Error: {}", dName, cloneVmTask.getErrorMessage());
        return rollbackFailedCreate(cloneVmTask, dName);
    }

    /**
     * The task is marked failed before the deletion is tried. It is returned, not thrown, even
     * when cleanup fails. In that case the cleanup message is put in front of the original error,
     * e.g. "ORPHAN_CLEANUP_NEEDED_ON_PC: ... . Original error: <clone error>".
     */
    private VmTask rollbackFailedCreate(VmTask createTask, String dName) {
        String vmUuid = createTask.getId();
        createTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                .setTaskStatus(XpeTask.TaskStatus.COMPLETED);
        // With no UUID there is nothing to delete, so the failure is returned without cleanup.
        if (ObjectUtils.isEmpty(vmUuid)) {
            log.error("VM UUID is empty or invalid for VM Name: {}, Cloned VM won't be deleted", dName);
            return createTask;
        } else {
            log.error("Failed to clone VM {} deleting vmUUid: {}", dName, vmUuid);
        }
        try {
            deleteClonedVmWithRetry(dName, vmUuid);
        } catch (ApeException cleanupFailure) {
            createTask.setErrorMessage(cleanupFailure.getMessage()
                    + ". Original error: " + createTask.getErrorMessage());
        }
        return createTask;
    }

    /**
     * Builds the error for a create that succeeded on Prism Central but whose new VM UUID
     * could not be resolved from the task's entities. Embeds ORPHAN_CLEANUP_NEEDED_ON_PC.
     */
    private ApeException unresolvedCreatedVmUuid(String operation, VmTask createTask, String vmName) {
        return new ApeException("ORPHAN_CLEANUP_NEEDED_ON_PC: " + operation
                + " task " + createTask.getTaskUuid()
                + " for VM '" + vmName + "' succeeded but the new VM UUID could not be resolved "
                + "from its entitiesAffected; a VM may exist on Prism Central.");
    }

    public VmTask cloneVirtualMachine(VmTemplateNutanix vmTemplateNutanix, NutanixVmCustomization nutanixVmCustomization) throws ApeException {
        String dName = vmTemplateNutanix.getName() + "_+_" + nutanixVmCustomization.getVmId();
        VmTask vmTask = VmTask.builder()
                .vmOperation(VmTask.VmOperation.CLONE_VM)
                .cloneIterationCounter(1)
                .taskIterationCounter(1)
                .name(dName)
                .build();
        try {
            log.info("Cloning VM {} with Template Name {}", dName, vmTemplateNutanix.getName());
            String parentVmUuid = vmTemplateNutanix.getImage().getId();
            String vmId = nutanixVmCustomization.getVmId();

            VirtualMachine parentVirtualMachine = getParentVirtualMachineForClone(parentVmUuid, vmTask);
            // An empty parent metadata throws, and the catch below turns that into a failed task.
            if (ObjectUtils.isEmpty(parentVirtualMachine.getMetadata())) {
                throw new ApeException(String.format("Could not find parent VM : %s", parentVmUuid));
            }

            vmTask.setParentVmUuid(parentVmUuid);

            // Extract source VM boot configuration
            Map<String, Object> parentResources = (Map<String, Object>) parentVirtualMachine.getStatus().getResources();
            Map<String, Object> v4BootConfig = null;
            if (parentResources != null && parentResources.get("boot_config") != null) {
                Map<String, Object> bootConfigMap = (Map<String, Object>) parentResources.get("boot_config");
                if (ObjectUtils.isNotEmpty(bootConfigMap) && ObjectUtils.isNotEmpty(bootConfigMap.get("boot_type"))) {
                    String bootType = (String) bootConfigMap.get("boot_type");
                    log.info("Parent VM Name {} with Id {} is configured with {}. Setting boot type to {} for cloned VM {}",
                            parentVirtualMachine.getSpec().getName(), parentVmUuid, bootType, bootType, dName);

                    v4BootConfig = new LinkedHashMap<>();
                    // Only LEGACY maps to LegacyBoot. Every other boot_type maps to UefiBoot, with
                    // secure boot enabled only for SECURE_BOOT, so a plain UEFI parent gets
                    // isSecureBootEnabled false.
                    if (bootType.equalsIgnoreCase("LEGACY")) {
                        v4BootConfig.put("$objectType", "vmm.v4.ahv.config.LegacyBoot");
                        List<String> bootOrder = (List<String>) bootConfigMap.get("boot_device_order_list");
                        // An empty or missing device order is left out, rather than sent as an
                        // empty list.
                        if (ObjectUtils.isNotEmpty(bootOrder)) {
                            log.info("Setting boot device order for LEGACY boot type for cloned VM {} and boot device order list {}", dName, bootOrder);
                            v4BootConfig.put("bootDeviceOrderList", bootOrder);
                        }
                    } else {
                        v4BootConfig.put("$objectType", "vmm.v4.ahv.config.UefiBoot");
                        v4BootConfig.put("isSecureBootEnabled", bootType.equalsIgnoreCase("SECURE_BOOT"));
                    }
                } else {
                    log.info("No boot configuration found for Parent VM Name {} with Id {}. Proceeding without boot config.",
                            parentVirtualMachine.getSpec().getName(), parentVmUuid);
                }
            }

            Map<String, Object> overrideParams = new LinkedHashMap<>();
            overrideParams.put("name", vmId);
            overrideParams.put("numSockets", vmTemplateNutanix.getVmSpec().getNumSockets());
            overrideParams.put("numCoresPerSocket", vmTemplateNutanix.getVmSpec().getNumVcpusPerSocket());
            overrideParams.put("numThreadsPerCore", vmTemplateNutanix.getVmSpec().getNumThreadsPerCore());
            // The L suffix forces long arithmetic so large sizes do not overflow int. For example,
            // 4096 MiB gives 4294967296 bytes, which is more than Integer.MAX_VALUE.
            overrideParams.put("memorySizeBytes", vmTemplateNutanix.getVmSpec().getMemorySizeMib() * 1024L * 1024L); // Convert MiB to bytes
            if (v4BootConfig != null) {
                overrideParams.put("bootConfig", v4BootConfig);
            }

            // Handle Network Configuration
            NetworkConfigNutanix network = vmTemplateNutanix.getNetwork();
            // "nics" is sent only when subnets is non-null. A null network keeps the parent's
            // NICs, while an empty subnet list sends "nics": [].
            boolean useParentImgNetwork = (network == null || network.getSubnets() == null);

            if (useParentImgNetwork) {
                log.debug("Network configuration not provided, using parent image network settings.");
            } else {
                List<Map<String, Object>> nics = new ArrayList<>();
                for (SubnetConfigNutanix subnet : network.getSubnets()) {
                    Map<String, Object> nic = new LinkedHashMap<>();

                    // Backing Info
                    Map<String, Object> backingInfo = new LinkedHashMap<>();
                    // A null isConnected defaults to true. Only an explicit false sends a
                    // disconnected NIC.
                    boolean isConnected = subnet.getIsConnected() == null || subnet.getIsConnected();
                    backingInfo.put("isConnected", isConnected);
                    // An empty MAC is omitted, rather than sent.
                    if (ObjectUtils.isNotEmpty(subnet.getMacAddress())) {
                        backingInfo.put("macAddress", subnet.getMacAddress());
                    }
                    nic.put("backingInfo", backingInfo);

                    // Network Info
                    Map<String, Object> networkInfo = new LinkedHashMap<>();
                    networkInfo.put("nicType", "NORMAL_NIC");
                    networkInfo.put("subnet", Map.of("extId", subnet.getUuid()));
                    networkInfo.put("vlanMode", "ACCESS");
                    nic.put("networkInfo", networkInfo);

                    nics.add(nic);
                }
                overrideParams.put("nics", nics);
            }

            // Handle Cloud-Init if provided
            if (nutanixVmCustomization.getCloudInit() != null) {
                // Placeholders in the user data are filled with this VM's id before the header
                // check and the UTF-8 Base64 encoding.
                String rawUserData = fileProcessor.replaceValuesInFile(
                        vmId,
                        nutanixVmCustomization.getCloudInit().getUser_data());

                String encoded = Base64.getEncoder()
                        .encodeToString(ensureCloudConfigHeader(rawUserData, vmId).getBytes(StandardCharsets.UTF_8));

                overrideParams.put("guestCustomization", buildCloudInitGuestCustomization(encoded));
            }

            // Serialize to JSON
            String jsonBody = objectMapper.writeValueAsString(overrideParams);

            // Build API request
            String apiUrl = hostUrl() + vmmBase()
                    + String.format("/ahv/config/vms/%s/$actions/clone", parentVmUuid);

            log.info("Starting VM Clone for VM Name {} | Template Name {}", dName, vmTemplateNutanix.getName());
            log.debug("Clone Request Params: {}", jsonBody); // log debug only
            log.debug("Clone Request Params input param: {}", objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(jsonBody));
            // The parent's etag is read once and sent unchanged on every replay of the clone POST.
            String etag = getVirtualMachineEtagV4Api(parentVmUuid);
            log.debug("V4: Using parent VM etag {} for clone VM {} parentVmUuid={}", etag, dName, parentVmUuid);
            CreatePostResult post = postCreateWithReplay("clone POST", apiUrl, jsonBody,
                    etag, nutanixVmCustomization.getRequestId(), dName);
            if (!post.isAccepted()) {
                return post.failTask(vmTask);
            }

            // --------- SUCCESS --------- //
            log.info("VM Cloning started {} | Template Name {}", vmId, vmTemplateNutanix.getName());

            // Fixed 10 s wait after the POST is accepted, before the task is first polled.
            Thread.sleep(10000);
            return pollAndValidateTask("", vmTask, post.taskUuid);
        } catch (Exception e) {
            return failTask(vmTask, e);
        }
    }

    /**
     * Posts a clone/create request with a stable {@code NTNX-Request-Id}, generating one
     * when the caller supplies none, and replays it on any failure up to 5 attempts.
     * If any attempt failed with an {@link IOException} that does not prove the request
     * was never sent, the final failure carries {@code ORPHAN_CLEANUP_NEEDED_ON_PC},
     * since a VM may exist on Prism Central with no UUID known to XPE.
     */
    private CreatePostResult postCreateWithReplay(String operation, String apiUrl, String jsonBody,
                                                  String eTag, String requestId, String dName) throws InterruptedException {
        // A generated id still stays fixed for all replays within this call.
        if (ObjectUtils.isEmpty(requestId)) {
            // Fallback generator if no ID is provided.
            requestId = UUID.randomUUID().toString();
        } else {
            log.info("V4: {} for VM {} using caller-supplied NTNX-Request-Id={}",
                    operation, dName, requestId);
        }
        boolean outcomeUnknown = false;
        String lastError = null;
        // Exits only by returning: on an accepted response, or after the 5th attempt. There is no
        // sleep after the last attempt. Every attempt reuses the same requestId, eTag and body, so
        // all replays are the same logical request.
        for (int attempt = 1; ; attempt++) {
            // Reset on each attempt so an IOException attempt does not reuse a Retry-After value
            // from an earlier HTTP response. -1 means no server hint.
            long retryAfterMs = -1L;
            Request request = apeRequests.postRequests(apiUrl, jsonBody, eTag, requestId);
            try (Response response = okHttpClient.newCall(request).execute()) {
                // A success code with an empty body is handled like an HTTP error and replayed,
                // because no task id can be read from it.
                if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
                    String taskUuid = extractTaskExtId(response);
                    if (attempt > 1) {
                        log.info("V4: {} for VM {} answered on attempt {}/{} (NTNX-Request-Id={})"
                                        + " taskId={}", operation, dName, attempt, 5,
                                requestId, taskUuid);
                    }
                    return CreatePostResult.accepted(taskUuid);
                }
                int code = response.code();
                lastError = formatHttpError("V4 HTTP", response);
                retryAfterMs = parseRetryAfterMs(response.header("Retry-After"));
                log.warn("V4: {} for VM {} got HTTP {} (attempt {}/{}, NTNX-Request-Id={})",
                        operation, dName, code, attempt, 5, requestId);
            } catch (IOException e) {
                lastError = LogHelper.getCause(e);
                // outcomeUnknown only ever goes from false to true. Once any attempt may have
                // reached Prism Central, a later clean "not sent" failure cannot clear it, and the
                // final error carries ORPHAN_CLEANUP_NEEDED_ON_PC.
                if (!isRequestNotSent(e)) {
                    outcomeUnknown = true;
                }
                log.warn("V4: {} for VM {} got no response (attempt {}/{}, NTNX-Request-Id={}): {}",
                        operation, dName, attempt, 5, requestId,
                        lastError);
            }
            if (attempt >= 5) {
                if (outcomeUnknown) {
                    // At least one request may have reached Prism Central, so a VM may exist there.
                    String err = "ORPHAN_CLEANUP_NEEDED_ON_PC: " + operation + " for VM " + dName
                            + " was not confirmed by Prism Central after " + attempt
                            + " attempt(s) (NTNX-Request-Id=" + requestId
                            + "); a VM may exist on Prism Central with no UUID known to XPE. Last error: "
                            + lastError;
                    log.error(err);
                    return CreatePostResult.failed(err);
                }
                // lastError is the single formatted line: HTTP 4xx/5xx response body, or IOException cause.
                log.error(lastError);
                return CreatePostResult.failed(lastError);
            }
            sleepBeforeClonePostReplay(retryAfterMs, attempt, dName);
        }
    }

    /**
     * The factories set exactly one side: accepted has a null error, failed has a null taskUuid.
     * isAccepted relies on this.
     */
    private static final class CreatePostResult {
        private final String taskUuid;
        private final String error;

        private CreatePostResult(String taskUuid, String error) {
            this.taskUuid = taskUuid;
            this.error = error;
        }

        static CreatePostResult accepted(String taskUuid) {
            return new CreatePostResult(taskUuid, null);
        }

        static CreatePostResult failed(String error) {
            return new CreatePostResult(null, error);
        }

        boolean isAccepted() {
            return error == null;
        }

        /** Fails {@code vmTask} with this result's error (callers must check {@link #isAccepted()} first). */
        VmTask failTask(VmTask vmTask) {
            vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                    .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                    .setErrorMessage(error);
            return vmTask;
        }
    }

    /**
     * True when {@code e} or one of its causes carries the
     * {@code not found (HTTP 404)} marker in its message.
     */
    private static boolean isVmNotFound(Throwable e) {
        // Walks the whole cause chain, because the 404 text may sit on a wrapped cause. The match
        // depends on this exact substring, including its leading space.
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t.getMessage() != null && t.getMessage().contains(" not found (HTTP 404)")) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when {@code e} shows the request never left the socket (connection
     * refused, unknown host, connect timeout), so Prism Central cannot have created
     * a VM. Every other {@link IOException} leaves the outcome unknown.
     */
    public static boolean isRequestNotSent(IOException e) {
        if (e instanceof ConnectException || e instanceof UnknownHostException) {
            return true;
        }
        // SocketTimeoutException covers both connect and read timeouts, and only the message tells
        // them apart. A read timeout means the request was sent, so it must stay "outcome
        // unknown".
        return e instanceof SocketTimeoutException && e.getMessage() != null
                && e.getMessage().toLowerCase(Locale.ROOT).contains("connect timed out");
    }
}

package com.solbevo.horizon.sg.xpe.lib.service;
import com.fasterxml.jackson.databind.JsonNode;
import com.solbevo.horizon.sg.xpe.lib.cache.VirtualMachineCache;
import com.solbevo.horizon.sg.xpe.lib.config.ApeRequests;
import com.solbevo.horizon.sg.xpe.lib.config.ConnectionManager;
import com.solbevo.horizon.sg.xpe.lib.exceptions.ApeException;
import com.solbevo.horizon.sg.xpe.lib.task.TaskManager;
import com.solbevo.horizon.sg.xpe.model.NutanixVmCustomization;
import com.solbevo.horizon.sg.xpe.model.VmTask;
import com.solbevo.horizon.sg.xpe.model.XpeTask;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.VmTemplateNutanix;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;

/**
 * Prism Central V4 VM operations. Each builds a VmTask named "<template>_+_<vm>", for example
 * template "T1" and VM "vm-7" give "T1_+_vm-7". Failures are returned in the task, except
 * deleteVmAsync and deleteVm(String, String), which throw ApeException.
 */
@RequiredArgsConstructor
@Slf4j
public class ApeServiceImplV4 {

    /**
     * Holder for a Prism Central V4 VM read. The entity payload is at {@code data}; the {@code ETag}
     * response header is carried alongside so mutating calls can send it as If-Match.
     */
    private static final class VmGetResult {
        private final JsonNode data;
        private final String etag;

        private VmGetResult(JsonNode data, String etag) {
            this.data = data;
            this.etag = etag;
        }
    }

    private final OkHttpClient okHttpClient;
    private final ApeRequests apeRequests;
    private final TaskManager taskManager;
    private final ConnectionManager connectionManager;
    private final VirtualMachineCache virtualMachineCache;

    public VmTask rebootVmAcpi(VmTemplateNutanix vmTemplateNutanix, String vmName) {
        String dName = vmTemplateNutanix.getName() + "_+_" + vmName;
        VmTask vmTask = VmTask.builder()
                .vmOperation(VmTask.VmOperation.REBOOT)
                .taskIterationCounter(1)
                .name(dName)
                .build();
        try {
            String vmUuid = getVirtualMachineUuid(vmTemplateNutanix, vmName, 0, "");
            // An unresolved name returns an error task without any request being sent.
            if (ObjectUtils.isEmpty(vmUuid)) return buildErrorTask(vmTask, dName, "VM");

            // The ETag is read just before the POST and sent as If-Match.
            String etag = getVirtualMachineEtagV4Api(vmUuid);
            String apiUrl = hostUrl() + vmmBase() + String.format("/ahv/config/vms/%s/$actions/reboot", vmUuid);
            Request request = apeRequests.postRequests(apiUrl, "", etag);
            try (Response response = okHttpClient.newCall(request).execute()) {
                // A success also needs a body, because the task extId to poll is read from it.
                if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
                    return pollAndValidateTask("", vmTask, extractTaskExtId(response));
                }
                return handleHttpError(response, vmTask);
            }
        } catch (Exception e) {
            return failTask(vmTask, e);
        }
    }

    public VmTask shutdownVmAcpi(VmTemplateNutanix vmTemplateNutanix, String vmName) {
        String dName = vmTemplateNutanix.getName() + "_+_" + vmName;
        VmTask vmTask = VmTask.builder()
                .vmOperation(VmTask.VmOperation.GUEST_SHUTDOWN)
                .taskIterationCounter(1)
                .name(dName)
                .build();
        try {
            String vmUuid = getVirtualMachineUuid(vmTemplateNutanix, vmName, 0, "");
            if (ObjectUtils.isEmpty(vmUuid)) return buildErrorTask(vmTask, dName, "VM");

            String etag = getVirtualMachineEtagV4Api(vmUuid);
            String apiUrl = hostUrl() + vmmBase() + String.format("/ahv/config/vms/%s/$actions/shutdown", vmUuid);
            Request request = apeRequests.postRequests(apiUrl, "", etag);
            try (Response response = okHttpClient.newCall(request).execute()) {
                if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
                    return pollAndValidateTask("", vmTask, extractTaskExtId(response));
                }
                // Any non-success reply, including an ETag mismatch, falls back to a hard
                // power-off resolved again by name. The caller therefore gets the power-off task,
                // not a shutdown error. The fallback runs while this response is still open.
                log.warn("V4: ACPI shutdown failed for {}, falling back to power-off", dName);
                return powerOffVm(vmTemplateNutanix, vmName);
            }
        } catch (Exception e) {
            return failTask(vmTask, e);
        }
    }

    public VmTask resetVm(VmTemplateNutanix vmTemplateNutanix, String vmName) {
        String dName = vmTemplateNutanix.getName() + "_+_" + vmName;
        VmTask vmTask = VmTask.builder()
                .vmOperation(VmTask.VmOperation.RESET_VM)
                .taskIterationCounter(1)
                .name(dName)
                .build();
        try {
            String vmUuid = getVirtualMachineUuid(vmTemplateNutanix, vmName, 0, "");
            if (ObjectUtils.isEmpty(vmUuid)) return buildErrorTask(vmTask, dName, "VM");

            String etag = getVirtualMachineEtagV4Api(vmUuid);
            String apiUrl = hostUrl() + vmmBase() + String.format("/ahv/config/vms/%s/$actions/reset", vmUuid);
            Request request = apeRequests.postRequests(apiUrl, "", etag);
            try (Response response = okHttpClient.newCall(request).execute()) {
                if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
                    return pollAndValidateTask("", vmTask, extractTaskExtId(response));
                }
                return handleHttpError(response, vmTask);
            }
        } catch (Exception e) {
            return failTask(vmTask, e);
        }
    }

    // ---------------------------------------------------------------------
    // UUID-bound VM operations
    // ---------------------------------------------------------------------

    public VmTask powerOnVmByGivenUuid(VmTemplateNutanix vmTemplateNutanix, String vmName, String vmUuid) {
        return postGivenVmAction(vmTemplateNutanix, vmName, vmUuid, VmTask.VmOperation.POWER_ON,
                "/ahv/config/vms/%s/$actions/power-on", vmUuid, "power on");
    }

    public VmTask powerOffVmByGivenUuid(VmTemplateNutanix vmTemplateNutanix, String vmName, String vmUuid) {
        return postGivenVmAction(vmTemplateNutanix, vmName, vmUuid, VmTask.VmOperation.POWER_OFF,
                "/ahv/config/vms/%s/$actions/power-off", vmUuid, "power off");
    }

    /**
     * Unlike power on and off, reboot and reset pass "" as the poll id, matching the name-resolved
     * reboot and reset.
     */
    public VmTask rebootVmAcpiByGivenUuid(VmTemplateNutanix vmTemplateNutanix, String vmName, String vmUuid) {
        return postGivenVmAction(vmTemplateNutanix, vmName, vmUuid, VmTask.VmOperation.REBOOT,
                "/ahv/config/vms/%s/$actions/reboot", "", "restart");
    }

    public VmTask resetVmByGivenUuid(VmTemplateNutanix vmTemplateNutanix, String vmName, String vmUuid) {
        return postGivenVmAction(vmTemplateNutanix, vmName, vmUuid, VmTask.VmOperation.RESET_VM,
                "/ahv/config/vms/%s/$actions/reset", "", "reset");
    }

    public VmTask shutdownVmAcpiByGivenUuid(VmTemplateNutanix vmTemplateNutanix, String vmName, String vmUuid) {
        String dName = vmTemplateNutanix.getName() + "_+_" + vmName;
        VmTask vmTask = VmTask.builder()
                .vmOperation(VmTask.VmOperation.GUEST_SHUTDOWN)
                .taskIterationCounter(1)
                .name(dName)
                .id(vmUuid)
                .build();
        VmGetResult vm = requireVmByGivenUuid(vmTask, vmName, vmUuid, true, "shut down");
        if (vm == null) return vmTask;

        try {
            String apiUrl = hostUrl() + vmmBase() + String.format("/ahv/config/vms/%s/$actions/shutdown", vmUuid);
            Request request = apeRequests.postRequests(apiUrl, "", vm.etag);
            try (Response response = okHttpClient.newCall(request).execute()) {
                if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
                    return pollAndValidateTask("", vmTask, extractTaskExtId(response));
                }
                // A 412 (Precondition Failed) means the If-Match ETag no longer matches, so the VM
                // changed after it was read. The error is returned instead of falling back to
                // power-off, so a hard power-off is never sent to a VM in an unverified state.
                if (response.code() == 412) return handleHttpError(response, vmTask);
                // Other failures fall back to a power-off of the same given UUID, which re-checks
                // the VM before posting.
                log.warn("V4: ACPI shutdown failed for {}, falling back to power-off of uuid {}", dName, vmUuid);
                return powerOffVmByGivenUuid(vmTemplateNutanix, vmName, vmUuid);
            }
        } catch (Exception e) {
            return failTask(vmTask, e);
        }
    }

    /**
     * Shared body for UUID-bound actions. The VM is checked first, and its ETag from that read is
     * sent as If-Match, so no second read happens between the check and the POST.
     */
    private VmTask postGivenVmAction(VmTemplateNutanix vmTemplateNutanix, String vmName, String vmUuid,
                                     VmTask.VmOperation operation, String apiTemplate, String pollVmId,
                                     String action) {
        String dName = vmTemplateNutanix.getName() + "_+_" + vmName;
        VmTask vmTask = VmTask.builder()
                .vmOperation(operation)
                .taskIterationCounter(1)
                .name(dName)
                .id(vmUuid)
                .build();
        VmGetResult vm = requireVmByGivenUuid(vmTask, vmName, vmUuid, true, action);
        // A null result means the check did not pass. The task is returned as requireVmByGivenUuid
        // left it, and no action is posted.
        if (vm == null) return vmTask;

        try {
            String apiUrl = hostUrl() + vmmBase() + String.format(apiTemplate, vmUuid);
            Request request = apeRequests.postRequests(apiUrl, "", vm.etag);
            try (Response response = okHttpClient.newCall(request).execute()) {
                if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
                    return pollAndValidateTask(pollVmId, vmTask, extractTaskExtId(response));
                }
                return handleHttpError(response, vmTask);
            }
        } catch (Exception e) {
            return failTask(vmTask, e);
        }
    }

    public VmTask deleteVm(VmTemplateNutanix vmTemplateNutanix, String vmName, Map<String, String> vmParams) {
        String dName = vmTemplateNutanix.getName() + "_+_" + vmName;
        VmTask vmTask = VmTask.builder()
                .vmOperation(VmTask.VmOperation.DELETE_VM)
                .name(dName)
                .build();
        try {
            String vmUuid = getVirtualMachineUuid(vmTemplateNutanix, vmName, 0, "");
            // An unknown name counts as already deleted rather than as an error.
            if (ObjectUtils.isEmpty(vmUuid)) {
                vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED)
                        .setTaskStatus(XpeTask.TaskStatus.COMPLETED);
                log.info("V4: VM {} not found, marking as already deleted", dName);
                return vmTask;
            }
            return deleteVmByUuid(vmUuid, vmName, vmTemplateNutanix.getId(), vmTemplateNutanix.getName());
        } catch (Exception e) {
            return failTask(vmTask, e);
        }
    }

    /**
     * DELETE an already-known Prism Central VM UUID after checking that the VM still carries the
     * expected name. Uses the fetched ETag for If-Match.
     */
    public VmTask deleteVmByGivenUuid(VmTemplateNutanix vmTemplateNutanix, String vmName, String vmUuid) {
        String dName = vmTemplateNutanix.getName() + "_+_" + vmName;
        VmTask vmTask = VmTask.builder()
                .vmOperation(VmTask.VmOperation.DELETE_VM)
                .id(vmUuid)
                .name(dName)
                .build();
        // Declared outside the try so the DELETE runs after it. That keeps not-found during the
        // DELETE on the submitDeleteAndPoll path rather than in this catch.
        String etag;
        try {
            VmGetResult vm = fetchVirtualMachineV4WithRetry(vmUuid);
            // A missing name reads as "" and fails the comparison unless vmName is also empty.
            // This stops a reused UUID on a differently named VM from being deleted.
            String actualName = vm.data.path("name").asText("");
            if (!actualName.equals(vmName)) {
                return failTask(vmTask, new ApeException("V4: VM " + vmUuid + " is named '" + actualName
                        + "', not '" + vmName + "'; refusing delete"));
            }
            // A DELETE without If-Match is refused rather than sent unconditionally.
            if (ObjectUtils.isEmpty(vm.etag)) {
                return failTask(vmTask, new ApeException("V4: ETag unavailable for vm " + vmUuid
                        + "; refusing delete without If-Match"));
            }
            etag = vm.etag;
        } catch (Exception e) {
            // The VM is already gone, which counts as success. The cache entry is dropped only if
            // it still maps this name to this UUID, so a newer VM cached under the same name keeps
            // its entry.
            if (isVmNotFound(e)) {
                virtualMachineCache.removeTemplateVmIdIfMatches(dName, vmUuid);
                vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED)
                        .setTaskStatus(XpeTask.TaskStatus.COMPLETED);
                log.info("V4: VM {} uuid {} not found, marking as already deleted", dName, vmUuid);
                return vmTask;
            }
            return failTask(vmTask, e);
        }

        log.info("V4: Deleting VM {} by given uuid {}", dName, vmUuid);
        return submitDeleteAndPoll(vmTask, vmUuid, dName, etag, true);
    }

    private VmTask deleteVmByUuid(String vmUuid, String vmName, String dTemplateId, String dTemplateName) {
        String dName = dTemplateName + "_+_" + vmName;
        VmTask vmTask = VmTask.builder()
                .vmOperation(VmTask.VmOperation.DELETE_VM)
                .id(vmUuid)
                .name(dName)
                .build();
        try {
            return submitDeleteAndPoll(vmTask, vmUuid, dName, getVirtualMachineEtagV4Api(vmUuid), false);
        } catch (Exception e) {
            return failTask(vmTask, e);
        }
    }

    /**
     * Shared DELETE + task-poll body. A 404 from Prism Central is treated as already-deleted
     * (cache cleared, task marked SUCCEEDED). When {@code clearCacheOnlyIfMatches} is true,
     * the cache entry is removed only if it still holds this UUID; otherwise it is removed by name.
     */
    private VmTask submitDeleteAndPoll(VmTask vmTask, String vmUuid, String dName, String etag,
                                       boolean clearCacheOnlyIfMatches) {
        try {
            String apiUrl = hostUrl() + vmmBase() + String.format("/ahv/config/vms/%s", vmUuid);
            Request.Builder rb = new Request.Builder()
                    .url(apiUrl)
                    .headers(apeRequests.getHeaders().newBuilder()
                            .add("If-Match", etag)
                            .build())
                    .delete();
            try (Response response = okHttpClient.newCall(rb.build()).execute()) {
                if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
                    String taskUuid = extractTaskExtId(response);
                    vmTask = pollAndValidateTask(vmUuid, vmTask, taskUuid);
                    // The cache is cleared only when the task finished and Prism Central reports
                    // SUCCEEDED. A failed or unfinished delete keeps the cached UUID.
                    if (vmTask.getTaskStatus().equals(XpeTask.TaskStatus.COMPLETED) &&
                        vmTask.getPrismCentralTaskStatus().equals(XpeTask.PrismCentralTaskStatus.SUCCEEDED)) {
                        clearVmCache(dName, vmUuid, clearCacheOnlyIfMatches);
                    }
                    return vmTask;
                }
                // A 404 on DELETE counts as already deleted: the cache is cleared and the task is
                // marked SUCCEEDED.
                if (response.code() == 404) {
                    clearVmCache(dName, vmUuid, clearCacheOnlyIfMatches);
                    vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED)
                            .setTaskStatus(XpeTask.TaskStatus.COMPLETED);
                    return vmTask;
                }
                return handleHttpError(response, vmTask);
            }
        } catch (Exception e) {
            return failTask(vmTask, e);
        }
    }

    /**
     * With onlyIfMatches, the entry is removed only when it still holds vmUuid. Otherwise it is
     * removed by name, whatever UUID it holds.
     */
    private void clearVmCache(String dName, String vmUuid, boolean onlyIfMatches) {
        if (onlyIfMatches) {
            virtualMachineCache.removeTemplateVmIdIfMatches(dName, vmUuid);
        } else {
            virtualMachineCache.removeTemplateVmId(dName);
        }
    }

    /**
     * Submits a V4 DELETE_VM without polling. The returned task carries the Prism Central task UUID
     * and is registered with the task manager; a 404 is treated as already deleted.
     */
    public VmTask deleteVmAsync(String vmUuid, String vmName, String dTemplateId, String dTemplateName) throws ApeException {
        String dName = dTemplateName + "_+_" + vmName;
        VmTask vmTask = VmTask.builder()
                .vmOperation(VmTask.VmOperation.DELETE_VM)
                .id(vmUuid)
                .name(dName)
                .build();
        try {
            String etag = getVirtualMachineEtagV4Api(vmUuid);
            String apiUrl = hostUrl() + vmmBase() + String.format("/ahv/config/vms/%s", vmUuid);
            Request.Builder rb = new Request.Builder()
                    .url(apiUrl)
                    .headers(apeRequests.getHeaders().newBuilder()
                            .add("If-Match", etag)
                            .build())
                    .delete();
            try (Response response = okHttpClient.newCall(rb.build()).execute()) {
                if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
                    String taskUuid = extractTaskExtId(response);
                    // Without a task extId there is nothing to register or poll, so this fails
                    // instead of returning a RUNNING task.
                    if (ObjectUtils.isEmpty(taskUuid)) {
                        throw new ApeException("V4: deleteVmAsync missing task extId for VM " + dName, vmTask);
                    }
                    // Keeps an existing counter and defaults an unset one to 1.
                    if (vmTask.getTaskIterationCounter() == null) vmTask.setTaskIterationCounter(1);
                    vmTask.setTaskStatus(XpeTask.TaskStatus.RUNNING)
                            .setTaskUuid(taskUuid);
                    log.info("V4: Started async DELETE_VM for VM {} vmUuid={} taskId={}", dName, vmUuid, taskUuid);
                    // The task is registered under the Prism Central task UUID, and nothing here
                    // polls it. It stays RUNNING until the task manager updates it.
                    taskManager.updateTask(taskUuid, vmTask);
                    return vmTask;
                }
                if (response.code() == 404) {
                    virtualMachineCache.removeTemplateVmId(dName);
                    vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED)
                            .setTaskStatus(XpeTask.TaskStatus.COMPLETED);
                    log.info("V4: VM {} not found during async delete, treating as already deleted", dName);
                    return vmTask;
                }
                // Unlike the polled deletes, this method throws on failure. The error text is also
                // stored on the task carried by the exception.
                String err = formatHttpError("V4 HTTP", response);
                vmTask.setErrorMessage(err);
                throw new ApeException(err, vmTask);
            }
        } catch (ApeException e) {
            throw e;
        } catch (Exception e) {
            throw new ApeException(resolveTaskErrorMessage(e, vmTask), vmTask);
        }
    }

    /**
     * Deletes a VM by UUID and polls the resulting task. Returns true when the VM was deleted or
     * was already gone; otherwise throws so the call can be retried.
     */
    @Retryable(retryFor = ApeException.class, maxAttempts = 3, backoff = @Backoff(delay = 1000))
    public Boolean deleteVm(String dtemplateVMName, String vmUuid) {
        VmTask vmTask = VmTask.builder()
                .vmOperation(VmTask.VmOperation.DELETE_VM)
                .name(dtemplateVMName)
                .build();
        try {
            String etag = getVirtualMachineEtagV4Api(vmUuid);
            String apiUrl = hostUrl() + vmmBase() + String.format("/ahv/config/vms/%s", vmUuid);
            Request.Builder rb = new Request.Builder()
                    .url(apiUrl)
                    .headers(apeRequests.getHeaders().newBuilder()
                            .add("If-Match", etag)
                            .build())
                    .delete();
            try (Response response = okHttpClient.newCall(rb.build()).execute()) {
                if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
                    String taskUuid = extractTaskExtId(response);
                    vmTask = pollAndValidateTask(vmUuid, vmTask, taskUuid);
                    if (vmTask.getTaskStatus().equals(XpeTask.TaskStatus.COMPLETED) &&
                            vmTask.getPrismCentralTaskStatus().equals(XpeTask.PrismCentralTaskStatus.SUCCEEDED)) {
                        virtualMachineCache.removeTemplateVmId(dtemplateVMName);
                        return true;
                    }
                    throw new ApeException(vmTask.getErrorMessage(), vmTask);
                }
                // Only a 404 counts as already deleted. Any other non-success code throws and
                // triggers a retry.
                if (response.code() != 404) {
                    throw new ApeException("V4 deleteVm HTTP " + response.code());
                }
                virtualMachineCache.removeTemplateVmId(dtemplateVMName);
                return true;
            }
        } catch (Exception e) {
            // This also re-wraps the ApeExceptions thrown above. They stay retryable and always
            // carry this vmTask.
            throw new ApeException(resolveTaskErrorMessage(e, vmTask), vmTask);
        }
    }

    public VmTask cloneVirtualMachineTaskH8(VmTemplateNutanix vmTemplateNutanix, NutanixVmCustomization nutanixVmCustomization) throws ApeException {
        VmTask cloneVmTask = VmTask.builder().vmOperation(VmTask.VmOperation.CLONE_VM).build();
        // With no connection config, the clone fails at once and no request is attempted.
        if (ObjectUtils.isEmpty(connectionManager.getConnectionConfig())) {
            return failConnectionTask(cloneVmTask, VmTask.VmOperation.CLONE_VM);
        }

        try {
            String dName = vmTemplateNutanix.getName() + "_+_" + nutanixVmCustomization.getVmId();
            cloneVmTask = cloneVirtualMachine(vmTemplateNutanix, nutanixVmCustomization);
            // A clone counts as done only when the task completed and Prism Central reports
            // SUCCEEDED. Any other result goes to rollback.
            if (cloneVmTask.getTaskStatus().equals(XpeTask.TaskStatus.COMPLETED) &&
                    cloneVmTask.getPrismCentralTaskStatus().equals(XpeTask.PrismCentralTaskStatus.SUCCEEDED)) {
                log.info("Successfully cloned VM {} with Template Name {}", dName, vmTemplateNutanix.getName());

                String vmName = nutanixVmCustomization.getVmId();
                String actualClonedVmUuid = cloneVmTask.getId();
                // Finalizing needs the created VM's UUID. A success without one is treated as a
                // failure.
                if (ObjectUtils.isEmpty(actualClonedVmUuid)) {
                    throw unresolvedCreatedVmUuid("clone", cloneVmTask, vmName);
                }
                log.info("V4: Resolved cloned VM UUID {} for name '{}'", actualClonedVmUuid, vmName);

                return finalizeClonedVm(vmTemplateNutanix, cloneVmTask, dName, vmName, actualClonedVmUuid);
            }

            log.error("Failed to clone VM {} with Template Name {}. Error: {}", dName, vmTemplateNutanix.getName(), cloneVmTask.getErrorMessage());
            // The failed create is rolled back under dName, and that result is returned.
            return rollbackFailedCreate(cloneVmTask, dName);
        } catch (ApeException e) {
            // The error is returned in the task, marked COMPLETED with FAILED status, rather than
            // thrown.
            cloneVmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                    .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                    .setErrorMessage(resolveTaskErrorMessage(e, cloneVmTask));
            return cloneVmTask;
        }
    }

}

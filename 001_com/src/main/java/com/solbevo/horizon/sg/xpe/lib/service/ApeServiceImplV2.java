package com.solbevo.horizon.sg.xpe.lib.service;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.solbevo.horizon.sg.xpe.lib.cache.VirtualMachineCache;
import com.solbevo.horizon.sg.xpe.lib.config.ApeRequests;
import com.solbevo.horizon.sg.xpe.lib.config.ConnectionManager;
import com.solbevo.horizon.sg.xpe.lib.config.CustomObjectMapper;
import com.solbevo.horizon.sg.xpe.lib.exceptions.ApeException;
import com.solbevo.horizon.sg.xpe.lib.model.DeploymentType;
import com.solbevo.horizon.sg.xpe.lib.serializer.VirtualMachineDeserializer;
import com.solbevo.horizon.sg.xpe.lib.task.ConnectionTask;
import com.solbevo.horizon.sg.xpe.lib.task.TaskManager;
import com.solbevo.horizon.sg.xpe.lib.utils.FileProcessor;
import com.solbevo.horizon.sg.xpe.lib.utils.V3Api;
import com.solbevo.horizon.sg.xpe.model.TaskStatus;
import com.solbevo.horizon.sg.xpe.model.Template.Template;
import com.solbevo.horizon.sg.xpe.model.TemplateTask;
import com.solbevo.horizon.sg.xpe.model.VirtualMachine.VirtualMachine;
import com.solbevo.horizon.sg.xpe.model.VirtualMachine.VirtualMachines;
import com.solbevo.horizon.sg.xpe.model.VmTask;
import com.solbevo.horizon.sg.xpe.model.XpeTask;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.VmTemplateNutanix;
import com.vmware.vwsa.utils.LogHelper;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.ObjectUtils;

@Slf4j
public class ApeServiceImplV2 implements ApeServiceV2 {
    private final OkHttpClient okHttpClient;
    private final ApeRequests apeRequests;
    private final TaskManager taskManager;
    private final ConnectionManager connectionManager;
    private final FileProcessor fileProcessor;
    private final ConnectionTask connectionTask;
    private final VirtualMachineCache virtualMachineCache;
    private final VirtualMachineDeserializer virtualMachineDeserializer;
    private static final String REVERT_RECOVERYPOINT_NAME = "Revert-Recoverypoint";
    ObjectMapper objectMapper = CustomObjectMapper.getInstance();
    private static final int NGT_COUNTER = 8;
    private static final int WAIT_TIME = 10000;

    // Maximum number of entries in each of the per-instance caches
    private static final int CACHE_MAX_SIZE = 1000;

    /**
     * The first attempt plus two retries per VM list page.
     */
    private static final int VM_LIST_FETCH_MAX_ATTEMPTS = 3;

    private static final long VM_LIST_RETRY_BASE_DELAY_MS = 500L;
    private static final String INTERNAL_PARENT_VM_KEY_PREFIX = "internal_parent_vm_uuid:";
    private static final String INTERNAL_PARENT_VM_KEY_SEPARATOR = "::";
    private static final String INTERNAL_PARENT_VM_SUFFIX = "_itvm";
    private static final String HCS_ITVM_SCOPE_CATEGORY_KEY = "hcs_itvm_scope";
    private static final String HCS_ITVM_OWNER_CATEGORY_KEY_PREFIX = "hcs_itvm_owner_";
    private static final String DEFAULT_CLUSTER_SCOPE = "__default_cluster__";

    // Parent VMs keyed by UUID
    private final Cache<String, VirtualMachine> parentVmCacheByUuid = Caffeine.newBuilder()
        .maximumSize(CACHE_MAX_SIZE)
        .build();

    // Templates keyed by id
    private final Cache<String, Template> templateCacheById = Caffeine.newBuilder()
        .maximumSize(CACHE_MAX_SIZE)
        .build();

    // Cache used for HCS internal parent VM (suffix _itvm) resolution.
    private final Cache<String, String> internalParentVmCacheByKey = Caffeine.newBuilder()
        .maximumSize(CACHE_MAX_SIZE)
        .build();

    // Lock objects for category mutations, one per (template UUID, cluster scope)
    private static final int CATEGORY_LOCK_CACHE_MAX_SIZE = 5000;
    private static final Cache<String, Object> categoryMutationLocks = Caffeine.newBuilder()
        .maximumSize(CATEGORY_LOCK_CACHE_MAX_SIZE)
        .build();

    // Track whether the one-time internal parent VM cache initialization has already run.
    private final AtomicBoolean internalParentVmCacheInitialized = new AtomicBoolean(false);
    /**
     * This guards the single run. internalParentVmCacheInitialized records that the run happened.
     */
    private final AtomicBoolean internalParentVmCacheInitScheduled = new AtomicBoolean(false);

    public ApeServiceImplV2(final ConnectionManager connectionManager,
            final FileProcessor fileProcessor,
            final TaskManager taskManager,
            final ApeRequests apeRequests,
            final OkHttpClient okHttpClient,
            final ConnectionTask connectionTask,
            final VirtualMachineCache virtualMachineCache,
            final VirtualMachineDeserializer virtualMachineDeserializer) {
        this.connectionManager = connectionManager;
        this.fileProcessor = fileProcessor;
        this.taskManager = taskManager;
        this.apeRequests = apeRequests;
        this.okHttpClient = okHttpClient;
        this.connectionTask = connectionTask;
        this.virtualMachineCache = virtualMachineCache;
        this.virtualMachineDeserializer = virtualMachineDeserializer;

        // Also run from @PostConstruct; the scheduled flag keeps it to a single run.
        initializeInternalParentVmCache();
    }

    @PostConstruct
    void initInternalParentVmCache() {
        initializeInternalParentVmCache();
    }

    /**
     * Marks the internal parent VM cache as initialized for HCS deployments.
     * The cache is not populated eagerly at startup; mappings load on demand.
     */
    private void initializeInternalParentVmCache() {
        // Only HCS deployments use the internal parent VM cache.
        boolean isConfigPopulated = !ObjectUtils.isEmpty(connectionManager.getConnectionConfig());
        boolean isHcsDeployment = isConfigPopulated
                && DeploymentType.HCS.equals(connectionManager.getConnectionConfig().getDeploymentType());
        
        // Run at most once per instance.
        if (!isHcsDeployment || !internalParentVmCacheInitScheduled.compareAndSet(false, true)) {
            return;
        }
        
        // Mark as initialized but skip eager loading; cache will populate on-demand.
        if (!internalParentVmCacheInitialized.get()) {
            internalParentVmCacheInitialized.set(true);
            log.info("Skipping eager internal parent VM cache rebuild at startup; mappings will load on demand");
        }
    }

    /**
     * Check if the current deployment type is HCS.
     * @return true if this is an HCS deployment
     */
    public boolean isHcsDeployment() {
        // This is the same check as shouldSkipNgtForHcs. Keep the two in step.
        return ObjectUtils.isNotEmpty(connectionManager.getConnectionConfig()) &&
               DeploymentType.HCS.equals(connectionManager.getConnectionConfig().getDeploymentType());
    }

    /**
     * Whether NGT steps are skipped; they are skipped for HCS deployments.
     */
    private boolean shouldSkipNgtForHcs() {
        return ObjectUtils.isNotEmpty(connectionManager.getConnectionConfig()) && 
               DeploymentType.HCS.equals(connectionManager.getConnectionConfig().getDeploymentType());
    }

    private String getCategoryMutationScopeKey(final String prismTemplateUuid, final String clusterScope) {
        // Keys take the form "<templateUuid>::<clusterScope>".
        return prismTemplateUuid + "::" + clusterScope;
    }

    /**
     * Atomically retrieve or create a lock object for category mutations
     * on the same (templateUuid, clusterScope).
     */
    private Object getCategoryMutationLock(final String prismTemplateUuid, final String clusterScope) {
        // Caffeine's get with a mapping function is atomic per key, so concurrent callers for the
        // same template and scope receive the same lock object. The cache is static, so locks are
        // shared by all instances.
        return categoryMutationLocks.get(getCategoryMutationScopeKey(prismTemplateUuid, clusterScope), k -> new Object());
    }

    private String getInternalParentScopeCategoryValue(final String prismTemplateUuid, final String clusterScope) {
        // If either part is empty, the scope is returned unhashed, and that can be null or empty.
        if (ObjectUtils.isEmpty(prismTemplateUuid) || ObjectUtils.isEmpty(clusterScope)) {
            return clusterScope;
        }

        // Hash scope and template UUID so the value stays short while still unique per pair.
        final String scopedKey = clusterScope + INTERNAL_PARENT_VM_KEY_SEPARATOR + prismTemplateUuid;
        // The digest is 32 bytes, or 64 hex characters. The first 24 characters (96 bits) are
        // kept.
        return sha256Hex(scopedKey).substring(0, 24);
    }

    private String sha256Hex(final String value) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            final byte[] hash = digest.digest(value.getBytes(StandardCharsets.UTF_8));
            final StringBuilder builder = new StringBuilder(hash.length * 2);
            for (final byte b : hash) {
                // %02x on a byte prints its unsigned value padded to two characters, so each byte
                // adds exactly two hex digits and the full hash is 64 characters.
                builder.append(String.format("%02x", b));
            }
            return builder.toString();
        } catch (Exception e) {
            // Every Java platform has to provide SHA-256, so the checked exception is rethrown as
            // unchecked.
            throw new IllegalStateException("Failed to compute SHA-256 hash", e);
        }
    }

    private void cleanupInternalParentVmAfterPrepareFailure(final String vmName, final String vmUuid,
            final String prismTemplateUuid) {
        // Without a UUID no VM was created, so there is nothing to delete.
        if (ObjectUtils.isEmpty(vmUuid)) {
            return;
        }
        try {
            log.warn("Prepare HCS failed after creating internal parent VM {} for template {}. Cleaning up created ITVM.",
                    vmUuid, prismTemplateUuid);
            // Cleanup failures are only logged, so the original prepare error stays the one
            // reported.
            deleteVm(vmName, vmUuid);
        } catch (Exception cleanupEx) {
            log.warn("Failed to cleanup internal parent VM {} after prepare failure for template {}: {}",
                    vmUuid, prismTemplateUuid, LogHelper.getCause(cleanupEx));
        }
    }

    private TemplateTask failPrepareInternalParent(final TemplateTask templateTask, final String errorMessage,
            final String vmName, final String vmUuid, final String prismTemplateUuid) {
        cleanupInternalParentVmAfterPrepareFailure(vmName, vmUuid, prismTemplateUuid);
        // The task finishes as COMPLETED even though it failed. Failure shows in the FAILED Prism
        // Central status and the error message.
        templateTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                .setErrorMessage(errorMessage);
        return templateTask;
    }

    /**
     * Check if a VM name matches the internal parent VM naming pattern.
     * Internal parent VMs follow the pattern: {templateId}_itvm
     * @param vmName VM name
     * @param templateId Template ID
     * @return true if vmName matches the pattern {templateId}_itvm
     */
    private boolean isInternalParentVmName(String vmName, String templateId) {
        if (ObjectUtils.isEmpty(vmName) || ObjectUtils.isEmpty(templateId)) {
            return false;
        }
        // This is an exact, case-sensitive match: template "t1" only matches "t1_itvm".
        return vmName.equals(templateId + INTERNAL_PARENT_VM_SUFFIX);
    }

    @Override
    public TemplateTask getAllVirtualMachinesTask(VmTemplateNutanix vmTemplateNutanix)
            throws ApeException {
        List<VirtualMachine> virtualMachineList = new ArrayList<>();
        // -1 tells getAllVirtualMachines that the total match count is still unknown.
        int vmOffsetCount = 0, totalVmCount = -1;
        TemplateTask templateTask = TemplateTask.builder().templateOperation(TemplateTask.TemplateOperation.LIST_VMS)
                .taskStatus(XpeTask.TaskStatus.RUNNING).id(vmTemplateNutanix.getId()).build().setVirtualMachineList(virtualMachineList);
        if (ObjectUtils.isNotEmpty(connectionManager.getConnectionConfig())) {
            log.info("Getting all Virtual Machines for Template : {} with Id : {}", vmTemplateNutanix.getName(), vmTemplateNutanix.getId());
            templateTask = getAllVirtualMachines(vmOffsetCount, virtualMachineList, vmTemplateNutanix.getId(),
                    vmTemplateNutanix.getName(), totalVmCount, templateTask);

            // A failed fetch still marks the task COMPLETED. Callers tell failure apart by the
            // Prism Central status and the error message.
            if (XpeTask.PrismCentralTaskStatus.FAILED.equals(templateTask.getPrismCentralTaskStatus())) {
                templateTask.setTaskStatus(XpeTask.TaskStatus.COMPLETED);
                log.error("Failed to fetch all Virtual Machines for Template : {} with Id : {}. Error: {}",
                        vmTemplateNutanix.getName(), vmTemplateNutanix.getId(), templateTask.getErrorMessage());
                return templateTask;
            }
            templateTask.setTaskStatus(XpeTask.TaskStatus.COMPLETED);
            log.info("Successfully fetched all Virtual Machines for Template : {} with Id : {}", vmTemplateNutanix.getName(), vmTemplateNutanix.getId());
            return templateTask;
        } else {
            // Without a connection config nothing is fetched, and the task goes out inside the
            // exception.
            throw new ApeException("Prism Central Connection Failed", templateTask);
        }

    }

    public TemplateTask getAllVirtualMachines(int vmOffsetCount, List<VirtualMachine> virtualMachineList, String dTemplateId,
                                              String dTemplateName, int totalVmCount, TemplateTask templateTask) throws ApeException {
        try {
            // Returning if all the  VMs have been fetched by performing offset by 10
            if(totalVmCount != -1 && vmOffsetCount >= totalVmCount) {
                return templateTask;
            }
            String apiUrl = String.format(String.format("%s:%s%s%s",
                    connectionManager.getConnectionConfig().getUrl(), V3Api.PRISM_CENTRAL_PORT, "/api/nutanix/v3", "/vms/list"));
            Request request = apeRequests.postRequests(apiUrl,vmOffsetCount,"vm");
            try (Response response = executeVmListRequestWithRetry(request, vmOffsetCount, totalVmCount)) {
                if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {

                    // Register custom deserializer for VirtualMachines
                    objectMapper.registerModule(
                            new SimpleModule().addDeserializer(VirtualMachines.class, virtualMachineDeserializer)
                    );

                    VirtualMachines virtualMachines = objectMapper.readValue(response.body().string(), VirtualMachines.class);

                    List<VirtualMachine> vmList = virtualMachines.getEntities();
                    for (VirtualMachine virtualMachine : vmList) {
                        // A VM matches when its categories have the template id as a key and the
                        // template name as any value. The value does not have to sit under that
                        // key.
                        if (virtualMachine.getMetadata().getCategories().containsKey(dTemplateId)
                                && virtualMachine.getMetadata().getCategories().containsValue(dTemplateName)) {
                            virtualMachineList.add(virtualMachine);
                            // The same list instance is shared by every recursive call, so matches
                            // from all pages accumulate in it.
                            templateTask.setVirtualMachineList(virtualMachineList);
                        }
                    }

                    //Recursively calling getAllVirtualMachines again if all VMs are not fetched in a single request.
                    if (vmOffsetCount < virtualMachines.getMetadata().getTotal_matches()) {
                        templateTask = getAllVirtualMachines(vmOffsetCount + 10, virtualMachineList, dTemplateId,
                                dTemplateName, virtualMachines.getMetadata().getTotal_matches(), templateTask);
                        // SUCCEEDED is set only when no deeper page set a status. A FAILED status
                        // from a later page is kept and seen by the caller.
                        if (ObjectUtils.isEmpty(templateTask.getPrismCentralTaskStatus())) {
                            templateTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED);
                        }
                        return templateTask;
                    }
                } else {
                    // A failed page stops paging. VMs gathered from earlier pages stay in the list
                    // alongside the FAILED status.
                    String errorMessage = getExceptionMessage(response, templateTask);

                    templateTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                            .setErrorMessage(errorMessage);
                    return templateTask;
                }
            } catch (ApeException e) {
                log.error("Failed to get Virtual Machines for offset {} out of Total Vm Count {}",vmOffsetCount, totalVmCount);
                log.error(e.getMessage());
                templateTask.setErrorMessage(e.getMessage());
                templateTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED);
                return templateTask;
            }
        } catch (Exception e) {
            log.error("Failed to get Virtual Machines for offset {} out of Total Vm Count {}",vmOffsetCount, totalVmCount);
            log.error(LogHelper.getCause(e));
            templateTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                    .setErrorMessage(LogHelper.getCause(e));
            return templateTask;
        }
        return templateTask;
    }

    private Response executeVmListRequestWithRetry(Request request, int vmOffsetCount, int totalVmCount) throws ApeException {
        IOException lastException = null;

        for (int attempt = 1; attempt <= VM_LIST_FETCH_MAX_ATTEMPTS; attempt++) {
            try {
                Response response = okHttpClient.newCall(request).execute();
                // An attempt's response is handed back as soon as it succeeds, carries a status
                // that is not worth retrying, or is the last attempt. The caller therefore always
                // receives the final failing response and can read its error body.
                if (response.isSuccessful() || !isRetryableVmListStatus(response.code()) || attempt == VM_LIST_FETCH_MAX_ATTEMPTS) {
                    return response;
                }

                log.warn("Retrying getVirtualMachines for offset {} out of Total Vm Count {} due to HTTP {} (attempt {}/{})",
                        vmOffsetCount, totalVmCount, response.code(), attempt, VM_LIST_FETCH_MAX_ATTEMPTS);
                // The rejected response is closed before the next call so its connection goes back
                // to the OkHttp pool; only the returned response is closed by the caller's
                // try-with-resources.
                response.close();
            } catch (IOException e) {
                lastException = e;
                if (attempt == VM_LIST_FETCH_MAX_ATTEMPTS) {
                    throw new ApeException(String.format("Failed to fetch Virtual Machines for offset %s out of Total Vm Count %s after retries",
                            vmOffsetCount, totalVmCount), e);
                }

                log.warn("Retrying getVirtualMachines for offset {} out of Total Vm Count {} due to {} (attempt {}/{})",
                        vmOffsetCount, totalVmCount, e.getClass().getSimpleName(), attempt, VM_LIST_FETCH_MAX_ATTEMPTS);
            }

            // A sleep follows only attempts 1 and 2, because the last attempt either returns or
            // throws above. With the 500 ms base that is 500 ms, then 1000 ms, so at most 1500 ms
            // of waiting per page.
            sleepBeforeVmListRetry(attempt);
        }

        if (lastException == null) {
            throw new ApeException("Failed to fetch Virtual Machines due to unknown retry exhaustion");
        }

        throw new ApeException(String.format("Failed to fetch Virtual Machines for offset %s out of Total Vm Count %s after retries",
                vmOffsetCount, totalVmCount), lastException);
    }

    private boolean isRetryableVmListStatus(int statusCode) {
        // Only 429 and any 5xx are treated as transient. Other 4xx codes are returned on the first
        // attempt.
        return statusCode == 429 || statusCode >= 500;
    }

    private void sleepBeforeVmListRetry(int attempt) {
        // The delay grows linearly with the attempt number: attempt 1 waits 500 ms, attempt 2
        // waits 1000 ms.
        long retryDelayMs = VM_LIST_RETRY_BASE_DELAY_MS * attempt;
        try {
            Thread.sleep(retryDelayMs);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the unchecked ApeException is thrown, so code
            // further up the stack still sees that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new ApeException("Interrupted while retrying getVirtualMachines", e);
        }
    }

    public VmTask getVirtualMachineByName(VmTemplateNutanix vmTemplateNutanix, String vmName) {
        VmTask vmTask = VmTask.builder().vmOperation(VmTask.VmOperation.GET_VM).build();
        String vmUuid = "";
        try {
            // An empty UUID from the lookup is treated as VM not found.
            vmUuid = getVirtualMachineUuid(vmTemplateNutanix, vmName, 0, vmUuid);
            if (ObjectUtils.isEmpty(vmUuid)) {
                throw new ApeException(String.format("Could not find VM on Prism Central using %s", vmTemplateNutanix.getName() + "_+_" + vmName));
            }
            String apiUrl = String.format(String.format("%s:%s%s%s",
                    connectionManager.getConnectionConfig().getUrl(), V3Api.PRISM_CENTRAL_PORT, "/api/nutanix/v3", String.format("/vms/%s", vmUuid)));
            Request request = apeRequests.getRequests(apiUrl);
            try (Response response = okHttpClient.newCall(request).execute()) {
                if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
                    VirtualMachine virtualMachine = objectMapper.readValue(response.body().string(), VirtualMachine.class);
                    vmTask.setVirtualMachine(virtualMachine);
                    vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED)
                            .setTaskStatus(XpeTask.TaskStatus.COMPLETED);
                    return vmTask;
                } else if (response.code() == 404){
                    log.error("VM with id {} is not present on Prism Central", vmUuid);
                    vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED);
                    vmTask.setTaskStatus(XpeTask.TaskStatus.COMPLETED);
                    return vmTask;
                } else {
                    throw handleErrorMessage(response,vmTask);
                }
            }
        } catch (Exception e) {
            // Every failure, including the one built from the error response, is rewrapped as an
            // ApeException.
            throw new ApeException(LogHelper.getCause(e), e);
        }
    }

    /**
     * Get virtual machine by id on prism central
     *
     * @param vmUuid : id of virtual machine
     * @return virtualMachine
     */
    @Override
    public VirtualMachine getVirtualMachineById(String vmUuid) {
        // The task exists only to carry error details from a failed response.
        return getVirtualMachineById(vmUuid, VmTask.builder().id(vmUuid).vmOperation(VmTask.VmOperation.GET_VM).build());
    }

    private VirtualMachine getVirtualMachineById(String vmUuid, VmTask vmTask) {
        try {
            String apiUrl = String.format(String.format("%s:%s%s%s",
                    connectionManager.getConnectionConfig().getUrl(), V3Api.PRISM_CENTRAL_PORT, "/api/nutanix/v3", String.format("/vms/%s", vmUuid)));
            Request request = apeRequests.getRequests(apiUrl);
            try (Response response = okHttpClient.newCall(request).execute()) {
                if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
                    VirtualMachine virtualMachine = objectMapper.readValue(response.body().string(), VirtualMachine.class);
                    return virtualMachine;
                } else if (response.code() == 404){
                    log.error("VM with id {} is not present on Prism Central", vmUuid);
                    // A missing VM yields an empty VirtualMachine rather than null.
                    return new VirtualMachine();
                } else {
                    // Other failure codes build an error message from the response, then fall
                    // through to return an empty VirtualMachine below.
                    getExceptionMessage(response, vmTask);
                }
            }
        } catch (Exception e) {
            throw new ApeException(LogHelper.getCause(e), e);
        }
        return new VirtualMachine();
    }

    // This method is responsible for retrieving the ETag of a virtual machine
    public String getVirtualMachineEtagV4Api(String vmUuid)
    {
        // An empty string is returned when the VM is missing or the request fails.
        String etag = "";
        try {
            // Check if connection config is available
            if(ObjectUtils.isNotEmpty(connectionManager.getConnectionConfig())) {

                // Construct API URL for retrieving VM configuration
                String apiUrl = String.format(String.format("%s:%s%s%s",
                        connectionManager.getConnectionConfig().getUrl(), V3Api.PRISM_CENTRAL_PORT, "/api/vmm/v4.0", String.format("/ahv/config/vms/%s",vmUuid)));

                Request request = apeRequests.getRequests(apiUrl);
                try (Response response = okHttpClient.newCall(request).execute()) {
                    // If response is successful, retrieve ETag from headers
                    if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.headers())) {
                        // OkHttp header lookup ignores case. The value is null if the server sends
                        // no ETag.
                        etag = response.headers().get("etag");
                    } else if (response.code() == 404) {
                        log.error("VM with id {} is not present on Prism Central", vmUuid);  // Log if VM is not found
                    } else {
                        // Log error if request was not successful
                        log.error("Request was not successful. Response Code: {}, Response Message: {}", response.code(), response.message());
                    }
                } catch (Exception e) {
                    throw new ApeException(e.getMessage());  // Throw exception with error message
                }
            }
            else {
                // This is rewrapped by the outer catch, so callers always receive an ApeException.
                throw new ApeException("Prism Central Connection Failed");
            }
        } catch (Exception e) {
            throw new ApeException(e.getMessage(), e);
        }
        return etag;  // Return the ETag
    }

    // Get the current status of any task
    @Override
    public TaskStatus getTaskStatus(String taskUuid)
    {
        TaskStatus taskStatus = new TaskStatus();

        try {
            // Check if connection config is available
            if(ObjectUtils.isNotEmpty(connectionManager.getConnectionConfig())) {

                String apiUrl = String.format(String.format("%s:%s%s%s",
                        connectionManager.getConnectionConfig().getUrl(), V3Api.PRISM_CENTRAL_PORT, "/api/nutanix/v3", String.format("/tasks/%s",taskUuid)));

                Request request = apeRequests.getRequests(apiUrl);
                try (Response response = okHttpClient.newCall(request).execute()) {
                    // If response is successful, return the task status
                    if (response.isSuccessful()) {
                        if (ObjectUtils.isNotEmpty(response.body())) {
                            // The body is parsed straight from the stream without first being read
                            // into a string.
                            taskStatus = objectMapper.readValue(response.body().byteStream(), TaskStatus.class);
                            return taskStatus;
                        } else {
                            // A non-success response and an empty body both end with the empty
                            // TaskStatus created above.
                            log.error("Request was not successful. Response Code: {}, Response Message: {}", response.code(), response.message());
                        }
                    }
                } catch (Exception e) {
                    throw new ApeException(e.getMessage(), e);
                }
            }
        } catch (Exception e) {
            throw new ApeException(e.getMessage(), e);
        }
        return taskStatus;
    }

}

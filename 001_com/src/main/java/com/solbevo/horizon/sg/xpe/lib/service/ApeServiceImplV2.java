/*
 * Drives VM, template, category, snapshot and inventory operations against the Prism Central v3
 * and v4 REST APIs. It uses one shared OkHttpClient, builds URLs from the ConnectionManager's
 * config and builds requests through ApeRequests. Many mutating calls send a request, read a task
 * UUID from the JSON reply and pass it to pollAndValidateTask, which registers a VmTask with
 * TaskManager, blocks until the task finishes and returns the stored task. Results are usually
 * reported as a TemplateTask or VmTask with a COMPLETED task status and a SUCCEEDED or FAILED
 * Prism status, and ApeException often carries that task. For HCS deployments, templates on the
 * same image and cluster share an internal parent VM named with the _itvm suffix, found through
 * scope and owner categories, cached per image UUID and cluster scope, and changed only under a
 * lock for that scope.
 */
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
import com.solbevo.horizon.sg.xpe.model.NutanixVmCustomization;
import java.util.LinkedHashSet;
import com.fasterxml.jackson.databind.JsonNode;
import com.solbevo.horizon.sg.xpe.model.Categories.Category;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import com.solbevo.horizon.sg.xpe.model.EntityReference;
import com.solbevo.horizon.sg.xpe.model.Metadata;
import com.solbevo.horizon.sg.xpe.model.PrismObjects;
import com.solbevo.horizon.sg.xpe.model.VirtualMachine.BootConfig;
import com.solbevo.horizon.sg.xpe.model.VirtualMachine.Clone.CloneRequest;
import com.solbevo.horizon.sg.xpe.model.VirtualMachine.Clone.CloneRequestParams;
import com.solbevo.horizon.sg.xpe.model.VirtualMachine.Clone.GuestCustomization;
import com.solbevo.horizon.sg.xpe.model.VirtualMachine.Nic;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.NetworkConfigNutanix;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.SubnetConfigNutanix;
import java.util.Base64;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import com.solbevo.horizon.sg.xpe.model.VirtualMachine.GuestTools;
import com.solbevo.horizon.sg.xpe.lib.serializer.SubnetDeserializer;
import com.solbevo.horizon.sg.xpe.model.Categories.Categories;
import com.solbevo.horizon.sg.xpe.model.Cluster.Clusters;
import com.solbevo.horizon.sg.xpe.model.Subnet.Subnet;
import com.solbevo.horizon.sg.xpe.model.Subnet.Subnets;
import com.fasterxml.jackson.core.type.TypeReference;
import com.solbevo.horizon.sg.xpe.lib.model.CategoryQuery;
import com.solbevo.horizon.sg.xpe.lib.model.CategoryResult;
import com.solbevo.horizon.sg.xpe.lib.utils.Constants;
import java.util.Collections;
import com.solbevo.horizon.sg.xpe.lib.model.V4.NicConfig;
import com.solbevo.horizon.sg.xpe.lib.model.V4.Resources;
import com.solbevo.horizon.sg.xpe.lib.model.V4.V4Customization;
import com.solbevo.horizon.sg.xpe.lib.model.V4.V4TemplateVM;
import com.solbevo.horizon.sg.xpe.model.ListResponseV4;
import com.solbevo.horizon.sg.xpe.model.Storages.Storage;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.ImageConfigNutanix;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.solbevo.horizon.sg.xpe.lib.model.V4.V4Cluster;
import com.solbevo.horizon.sg.xpe.lib.model.V4.V4Host;
import com.solbevo.horizon.sg.xpe.lib.model.V4.V4StorageContainer;
import com.solbevo.horizon.sg.xpe.model.CustomResponse.ClustersResponse;
import com.solbevo.horizon.sg.xpe.model.CustomResponse.StorageConfig;
import com.solbevo.horizon.sg.xpe.model.Snapshot.Snapshots;
import com.solbevo.horizon.sg.xpe.model.VirtualMachine.VtpmConfig;
import static org.apache.commons.lang3.ObjectUtils.isNotEmpty;
import com.solbevo.horizon.sg.xpe.lib.exceptions.XpeErrorHandler;
import com.solbevo.horizon.sg.xpe.model.Health.PCHealth;
import com.solbevo.horizon.sg.xpe.model.Health.SystemHealth;
import com.solbevo.horizon.sg.xpe.model.Health.XPEHealth;
import com.solbevo.horizon.sg.xpe.model.Snapshot.VmRecoveryPoints;
import com.solbevo.horizon.sg.xpe.model.Template.VmSpec;
import java.util.function.Function;
import java.util.stream.Collectors;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Each public operation builds its own TemplateTask or VmTask. The state kept between calls is the
 * three instance caches, the static lock cache, the two initialization flags and whatever the
 * injected VirtualMachineCache and TaskManager hold. Operations block the calling thread while
 * Prism tasks are polled, so a single clone, deploy or delete call can run for a long time.
 */
@Slf4j
public class ApeServiceImplV2 implements ApeServiceV2 {
    private final OkHttpClient okHttpClient;
    private final ApeRequests apeRequests;
    private final TaskManager taskManager;
    private final ConnectionManager connectionManager;
    private final FileProcessor fileProcessor;
    /**
     * Used only by getXPEHealth, to test the Prism Central connection with the current config.
     */
    private final ConnectionTask connectionTask;
    /**
     * Name-to-UUID cache keyed by template name, _+_ and VM name. getVirtualMachineUuid reads and
     * fills it, successful clone and deploy flows add entries, and deleteVm and
     * unregisterTemplateMapping remove them.
     */
    private final VirtualMachineCache virtualMachineCache;
    /**
     * getAllVirtualMachines registers this injected deserializer on the shared mapper before it
     * parses each VirtualMachines page.
     */
    private final VirtualMachineDeserializer virtualMachineDeserializer;
    /**
     * Name prefix of the recovery points that deleteRevertRecoveryPoint searches for; that method
     * passes the same text as a literal.
     */
    private static final String REVERT_RECOVERYPOINT_NAME = "Revert-Recoverypoint";
    /**
     * Package-visible mapper obtained from CustomObjectMapper. getAllVirtualMachines and
     * getAllSubnetsRecursive register deserializer modules on it during calls, so its
     * configuration can change after construction and that change affects every later read through
     * it.
     */
    ObjectMapper objectMapper = CustomObjectMapper.getInstance();
    /**
     * Highest retryCount that validateNGTInstallation still checks; a call that enters with a
     * larger value returns false before reading the VM.
     */
    private static final int NGT_COUNTER = 8;
    /**
     * Milliseconds multiplied by the incremented retry count to give each guest tools validation
     * wait: 10 s after the first miss, then 30 s, 50 s and so on, because the count advances by
     * two per round.
     */
    private static final int WAIT_TIME = 10000;

    // Maximum number of entries in each of the per-instance caches
    private static final int CACHE_MAX_SIZE = 1000;

    /**
     * Total attempts for one VM list page in executeVmListRequestWithRetry, the first attempt
     * included.
     */
    private static final int VM_LIST_FETCH_MAX_ATTEMPTS = 3;

    /**
     * Linear backoff step for VM list retries: sleepBeforeVmListRetry waits 500 ms after attempt 1
     * and 1000 ms after attempt 2.
     */
    private static final long VM_LIST_RETRY_BASE_DELAY_MS = 500L;
    /**
     * Prefix of keys in internalParentVmCacheByKey; getInternalParentVmKey writes the same text as
     * a literal.
     */
    private static final String INTERNAL_PARENT_VM_KEY_PREFIX = "internal_parent_vm_uuid:";
    /**
     * Separator between cluster scope and template UUID inside the text that
     * getInternalParentScopeCategoryValue hashes.
     */
    private static final String INTERNAL_PARENT_VM_KEY_SEPARATOR = "::";
    /**
     * Appended to an image UUID to name its internal parent VM, so UUID u gives the VM name
     * u_itvm. isInternalParentVmName compares names against exactly this form.
     */
    private static final String INTERNAL_PARENT_VM_SUFFIX = "_itvm";
    /**
     * Category key whose value ties an internal parent VM to one hashed pair of image UUID and
     * cluster scope.
     */
    private static final String HCS_ITVM_SCOPE_CATEGORY_KEY = "hcs_itvm_scope";
    /**
     * Owner keys are this prefix plus a template id, each with the single value true. An internal
     * parent VM carries one owner key for every template that currently uses it.
     */
    private static final String HCS_ITVM_OWNER_CATEGORY_KEY_PREFIX = "hcs_itvm_owner_";
    /**
     * Scope used when neither a template's container nor a VM's status gives a cluster reference,
     * so cache keys, lock keys and scope hashes always get a non-empty cluster part.
     */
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
    // Maps the internal parent VM key (template and cluster scope) to the internal parent VM UUID.
    private final Cache<String, String> internalParentVmCacheByKey = Caffeine.newBuilder()
        .maximumSize(CACHE_MAX_SIZE)
        .build();

    // Lock objects for category mutations, one per (template UUID, cluster scope)
    private static final int CATEGORY_LOCK_CACHE_MAX_SIZE = 5000;
    /**
     * Static, so every instance in the JVM shares one lock object per scope key. Prepare, delete
     * and unprime for the same image UUID and cluster therefore serialize their category changes
     * even across service instances.
     */
    private static final Cache<String, Object> categoryMutationLocks = Caffeine.newBuilder()
        .maximumSize(CATEGORY_LOCK_CACHE_MAX_SIZE)
        .build();

    // Track whether the one-time internal parent VM cache initialization has already run.
    private final AtomicBoolean internalParentVmCacheInitialized = new AtomicBoolean(false);
    private final AtomicBoolean internalParentVmCacheInitScheduled = new AtomicBoolean(false);

    /**
     * Dependencies are assigned before the initialization call because
     * initializeInternalParentVmCache reads connectionManager.
     */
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

    /**
     * Second trigger for initialization. It matters when the connection config was empty at
     * construction, because the scheduled flag then stays false and this later call can still run
     * the body.
     */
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
        // The config is read twice; a non-HCS or empty config returns without touching the
        // scheduled flag, so a later call made after the config is loaded can still run. For HCS,
        // only the first caller wins the compareAndSet below.
        boolean isHcsDeployment = isConfigPopulated
                && DeploymentType.HCS.equals(connectionManager.getConnectionConfig().getDeploymentType());
        
        // Run at most once per instance.
        if (!isHcsDeployment || !internalParentVmCacheInitScheduled.compareAndSet(false, true)) {
            return;
        }
        
        // Mark as initialized but skip eager loading; cache will populate on-demand.
        if (!internalParentVmCacheInitialized.get()) {
            // No mapping is loaded at this point; getInternalParentVmUuidFromCacheOrPrism fills
            // internalParentVmCacheByKey on the first lookup for each image UUID and cluster
            // scope.
            internalParentVmCacheInitialized.set(true);
            log.info("Skipping eager internal parent VM cache rebuild at startup; mappings will load on demand");
        }
    }

    /**
     * Check if the current deployment type is HCS.
     * @return true if this is an HCS deployment
     */
    public boolean isHcsDeployment() {
        // Returns false while no connection config is loaded, so an unconnected service is treated
        // as non-HCS.
        return ObjectUtils.isNotEmpty(connectionManager.getConnectionConfig()) &&
               DeploymentType.HCS.equals(connectionManager.getConnectionConfig().getDeploymentType());
    }

    /**
     * Whether NGT steps are skipped; they are skipped for HCS deployments.
     */
    private boolean shouldSkipNgtForHcs() {
        // Same test as isHcsDeployment. When it holds, clone and deploy flows pass a null guest
        // tools callback to powerOnVm, and the clone flow adds the template category afterwards
        // with merge semantics.
        return ObjectUtils.isNotEmpty(connectionManager.getConnectionConfig()) && 
               DeploymentType.HCS.equals(connectionManager.getConnectionConfig().getDeploymentType());
    }

    private String getCategoryMutationScopeKey(final String prismTemplateUuid, final String clusterScope) {
        // Text is the template UUID, two colons, then the cluster scope, so abc and clusterX give
        // abc::clusterX. Prepare, delete and unprime must pass the same pair to end up on the same
        // lock.
        return prismTemplateUuid + "::" + clusterScope;
    }

    /**
     * Atomically retrieve or create a lock object for category mutations
     * on the same (templateUuid, clusterScope).
     */
    private Object getCategoryMutationLock(final String prismTemplateUuid, final String clusterScope) {
        // Caffeine computes the loader at most once per key for concurrent callers, so every
        // caller asking for the same pair while the entry is cached receives the same monitor
        // object.
        return categoryMutationLocks.get(getCategoryMutationScopeKey(prismTemplateUuid, clusterScope), k -> new Object());
    }

    private String getInternalParentScopeCategoryValue(final String prismTemplateUuid, final String clusterScope) {
        // With an empty template UUID or empty scope, the scope itself is returned unhashed and
        // becomes the category value.
        if (ObjectUtils.isEmpty(prismTemplateUuid) || ObjectUtils.isEmpty(clusterScope)) {
            return clusterScope;
        }

        // Hash scope and template UUID so the value stays short while still unique per pair.
        final String scopedKey = clusterScope + INTERNAL_PARENT_VM_KEY_SEPARATOR + prismTemplateUuid;
        // The hashed text is scope, separator, then template UUID; changing the order or separator
        // changes every value and no longer matches category values created earlier. SHA-256 hex
        // has 64 characters and the first 24 keep 96 bits.
        return sha256Hex(scopedKey).substring(0, 24);
    }

    private String sha256Hex(final String value) {
        try {
            // MessageDigest guarantees SHA-256 on every Java platform, so the catch below covers
            // unexpected failures.
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            final byte[] hash = digest.digest(value.getBytes(StandardCharsets.UTF_8));
            final StringBuilder builder = new StringBuilder(hash.length * 2);
            for (final byte b : hash) {
                // %02x turns each byte into two lowercase hex digits, so a byte of -1 becomes ff
                // and the full result has exactly 64 characters.
                builder.append(String.format("%02x", b));
            }
            return builder.toString();
        } catch (Exception e) {
            // Surfaces as an unchecked exception; the prepare flow computes this value before its
            // try block, so a failure there leaves that method as an exception.
            throw new IllegalStateException("Failed to compute SHA-256 hash", e);
        }
    }

    /**
     * Removes the internal parent VM that a failed prepare created, so the next prepare for the
     * scope starts from a clean state.
     */
    private void cleanupInternalParentVmAfterPrepareFailure(final String vmName, final String vmUuid,
            final String prismTemplateUuid) {
        // Nothing to delete when the deploy never returned a VM UUID, which is also the case for
        // every failure before deployment.
        if (ObjectUtils.isEmpty(vmUuid)) {
            return;
        }
        // Cleanup errors are logged and swallowed so the caller sees the original prepare failure
        // message, not the delete failure.
        try {
            log.warn("Prepare HCS failed after creating internal parent VM {} for template {}. Cleaning up created ITVM.",
                    vmUuid, prismTemplateUuid);
            // deleteVm polls the Prism delete task to completion and treats a 404 as already
            // deleted.
            deleteVm(vmName, vmUuid);
        } catch (Exception cleanupEx) {
            log.warn("Failed to cleanup internal parent VM {} after prepare failure for template {}: {}",
                    vmUuid, prismTemplateUuid, LogHelper.getCause(cleanupEx));
        }
    }

    private TemplateTask failPrepareInternalParent(final TemplateTask templateTask, final String errorMessage,
            final String vmName, final String vmUuid, final String prismTemplateUuid) {
        cleanupInternalParentVmAfterPrepareFailure(vmName, vmUuid, prismTemplateUuid);
        // Cleanup runs first, then the task is marked COMPLETED with FAILED status and the error
        // text. Callers return this task directly instead of throwing.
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
        // Either part empty means no name can match.
        if (ObjectUtils.isEmpty(vmName) || ObjectUtils.isEmpty(templateId)) {
            return false;
        }
        // Exact comparison only: for template id t the single accepted name is t_itvm, so other
        // suffixes, prefixes or case changes do not match.
        return vmName.equals(templateId + INTERNAL_PARENT_VM_SUFFIX);
    }

    /**
     * Starts paging at offset 0 with total -1, which tells getAllVirtualMachines the total is not
     * yet known. The task's list ends up holding only VMs that carry the template's category key
     * and value.
     */
    @Override
    public TemplateTask getAllVirtualMachinesTask(VmTemplateNutanix vmTemplateNutanix)
            throws ApeException {
        List<VirtualMachine> virtualMachineList = new ArrayList<>();
        int vmOffsetCount = 0, totalVmCount = -1;
        TemplateTask templateTask = TemplateTask.builder().templateOperation(TemplateTask.TemplateOperation.LIST_VMS)
                .taskStatus(XpeTask.TaskStatus.RUNNING).id(vmTemplateNutanix.getId()).build().setVirtualMachineList(virtualMachineList);
        // Without a config nothing is fetched and the ApeException carries the still RUNNING task.
        if (ObjectUtils.isNotEmpty(connectionManager.getConnectionConfig())) {
            log.info("Getting all Virtual Machines for Template : {} with Id : {}", vmTemplateNutanix.getName(), vmTemplateNutanix.getId());
            templateTask = getAllVirtualMachines(vmOffsetCount, virtualMachineList, vmTemplateNutanix.getId(),
                    vmTemplateNutanix.getName(), totalVmCount, templateTask);

            // A failed page keeps the VMs gathered before it in the list; the task is still marked
            // COMPLETED and callers must read the FAILED Prism status to notice.
            if (XpeTask.PrismCentralTaskStatus.FAILED.equals(templateTask.getPrismCentralTaskStatus())) {
                templateTask.setTaskStatus(XpeTask.TaskStatus.COMPLETED);
                log.error("Failed to fetch all Virtual Machines for Template : {} with Id : {}. Error: {}",
                        vmTemplateNutanix.getName(), vmTemplateNutanix.getId(), templateTask.getErrorMessage());
                return templateTask;
            }
            // Reached also when Prism reported zero matches, in which case the Prism status was
            // never set and stays empty.
            templateTask.setTaskStatus(XpeTask.TaskStatus.COMPLETED);
            log.info("Successfully fetched all Virtual Machines for Template : {} with Id : {}", vmTemplateNutanix.getName(), vmTemplateNutanix.getId());
            return templateTask;
        } else {
            throw new ApeException("Prism Central Connection Failed", templateTask);
        }

    }

    /**
     * Recursive pager over the v3 VM list. Each call fetches one page at vmOffsetCount, appends
     * the VMs carrying the template category to the shared virtualMachineList, and recurses with
     * the offset raised by 10 while the offset is below the total_matches Prism reports. The first
     * call passes -1 so the stop test below is skipped before any total is known. Errors never
     * escape: they become a FAILED Prism status with a message.
     */
    public TemplateTask getAllVirtualMachines(int vmOffsetCount, List<VirtualMachine> virtualMachineList, String dTemplateId,
                                              String dTemplateName, int totalVmCount, TemplateTask templateTask) throws ApeException {
        try {
            // Returning if all the  VMs have been fetched by performing offset by 10
            if(totalVmCount != -1 && vmOffsetCount >= totalVmCount) {
                return templateTask;
            }
            String apiUrl = String.format(String.format("%s:%s%s%s",
                    connectionManager.getConnectionConfig().getUrl(), V3Api.PRISM_CENTRAL_PORT, "/api/nutanix/v3", "/vms/list"));
            // ApeRequests builds the list POST for the vm kind at this offset; the page length it
            // asks for is set there.
            Request request = apeRequests.postRequests(apiUrl,vmOffsetCount,"vm");
            // Responses with 429, any 5xx or an I/O error are retried inside
            // executeVmListRequestWithRetry; whichever response it returns is closed by this
            // try-with-resources.
            try (Response response = executeVmListRequestWithRetry(request, vmOffsetCount, totalVmCount)) {
                if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {

                    // Register custom deserializer for VirtualMachines
                    objectMapper.registerModule(
                            new SimpleModule().addDeserializer(VirtualMachines.class, virtualMachineDeserializer)
                    );

                    // string() reads the whole page into memory in one go; the body cannot be read
                    // again afterwards.
                    VirtualMachines virtualMachines = objectMapper.readValue(response.body().string(), VirtualMachines.class);

                    List<VirtualMachine> vmList = virtualMachines.getEntities();
                    for (VirtualMachine virtualMachine : vmList) {
                        // A VM matches when its categories contain the template id as a key and
                        // the template name among all values; the value check does not look only
                        // under the template id key.
                        if (virtualMachine.getMetadata().getCategories().containsKey(dTemplateId)
                                && virtualMachine.getMetadata().getCategories().containsValue(dTemplateName)) {
                            virtualMachineList.add(virtualMachine);
                            templateTask.setVirtualMachineList(virtualMachineList);
                        }
                    }

                    //Recursively calling getAllVirtualMachines again if all VMs are not fetched in a single request.
                    if (vmOffsetCount < virtualMachines.getMetadata().getTotal_matches()) {
                        // Example with 25 matches: calls run at offsets 0, 10, 20 and 30, and the
                        // call at 30 returns at the top check. Recursion depth grows by one per
                        // page.
                        templateTask = getAllVirtualMachines(vmOffsetCount + 10, virtualMachineList, dTemplateId,
                                dTemplateName, virtualMachines.getMetadata().getTotal_matches(), templateTask);
                        // A FAILED status set by a deeper call is kept; only a still empty status
                        // becomes SUCCEEDED, so success is recorded by the frames unwinding after
                        // the last page.
                        if (ObjectUtils.isEmpty(templateTask.getPrismCentralTaskStatus())) {
                            templateTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED);
                        }
                        return templateTask;
                    }
                } else {
                    // Reached after retries are used up or for a non-retryable status.
                    // getExceptionMessage builds and logs a message from the code, message and
                    // body, and the task is returned FAILED rather than thrown.
                    String errorMessage = getExceptionMessage(response, templateTask);

                    templateTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                            .setErrorMessage(errorMessage);
                    return templateTask;
                }
            } catch (ApeException e) {
                // ApeException here comes from retry exhaustion on I/O errors or from an
                // interrupted backoff sleep.
                log.error("Failed to get Virtual Machines for offset {} out of Total Vm Count {}",vmOffsetCount, totalVmCount);
                log.error(e.getMessage());
                templateTask.setErrorMessage(e.getMessage());
                templateTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED);
                return templateTask;
            }
        } catch (Exception e) {
            // Covers parse failures and any other runtime error while reading the page.
            log.error("Failed to get Virtual Machines for offset {} out of Total Vm Count {}",vmOffsetCount, totalVmCount);
            log.error(LogHelper.getCause(e));
            templateTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                    .setErrorMessage(LogHelper.getCause(e));
            return templateTask;
        }
        // Reached when the page offset is not below total_matches, for example a first page of a
        // list with zero matches; no status is set here.
        return templateTask;
    }

    /**
     * Sends the same request up to three times. A response is returned as soon as it succeeded,
     * its status is not retryable, or it is the last attempt, so the caller always gets to report
     * the final HTTP error itself. I/O exceptions are retried and become ApeException after the
     * third attempt.
     */
    private Response executeVmListRequestWithRetry(Request request, int vmOffsetCount, int totalVmCount) throws ApeException {
        IOException lastException = null;

        for (int attempt = 1; attempt <= VM_LIST_FETCH_MAX_ATTEMPTS; attempt++) {
            try {
                Response response = okHttpClient.newCall(request).execute();
                // Example: 503, 503, 200 returns the third response; 404 returns at once; three
                // 503 replies return the third 503 for the caller's error handling.
                if (response.isSuccessful() || !isRetryableVmListStatus(response.code()) || attempt == VM_LIST_FETCH_MAX_ATTEMPTS) {
                    return response;
                }

                log.warn("Retrying getVirtualMachines for offset {} out of Total Vm Count {} due to HTTP {} (attempt {}/{})",
                        vmOffsetCount, totalVmCount, response.code(), attempt, VM_LIST_FETCH_MAX_ATTEMPTS);
                // The rejected response is closed before retrying so its connection is released
                // back to the client.
                response.close();
            } catch (IOException e) {
                // Kept for the exhaustion exception below so the last I/O cause is attached.
                lastException = e;
                if (attempt == VM_LIST_FETCH_MAX_ATTEMPTS) {
                    throw new ApeException(String.format("Failed to fetch Virtual Machines for offset %s out of Total Vm Count %s after retries",
                            vmOffsetCount, totalVmCount), e);
                }

                log.warn("Retrying getVirtualMachines for offset {} out of Total Vm Count {} due to {} (attempt {}/{})",
                        vmOffsetCount, totalVmCount, e.getClass().getSimpleName(), attempt, VM_LIST_FETCH_MAX_ATTEMPTS);
            }

            // Sleeps only after attempts 1 and 2, because the last attempt either returns or
            // throws before reaching this call.
            sleepBeforeVmListRetry(attempt);
        }

        if (lastException == null) {
            throw new ApeException("Failed to fetch Virtual Machines due to unknown retry exhaustion");
        }

        throw new ApeException(String.format("Failed to fetch Virtual Machines for offset %s out of Total Vm Count %s after retries",
                vmOffsetCount, totalVmCount), lastException);
    }

    private boolean isRetryableVmListStatus(int statusCode) {
        // 429 means rate limited and 5xx means a server-side failure, both worth retrying; other
        // 4xx codes such as 400 or 404 are returned immediately.
        return statusCode == 429 || statusCode >= 500;
    }

    private void sleepBeforeVmListRetry(int attempt) {
        // Linear, not exponential: 500 ms after attempt 1 and 1000 ms after attempt 2, 1.5 s of
        // waiting in the worst case.
        long retryDelayMs = VM_LIST_RETRY_BASE_DELAY_MS * attempt;
        try {
            Thread.sleep(retryDelayMs);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before converting to ApeException so code further up can
            // still see that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new ApeException("Interrupted while retrying getVirtualMachines", e);
        }
    }

    /**
     * Resolves the VM UUID from VirtualMachineCache or a category query, then reads the v3 VM. A
     * 404 still returns a SUCCEEDED and COMPLETED task with no VM attached, so callers must check
     * getVirtualMachine before using it.
     */
    public VmTask getVirtualMachineByName(VmTemplateNutanix vmTemplateNutanix, String vmName) {
        VmTask vmTask = VmTask.builder().vmOperation(VmTask.VmOperation.GET_VM).build();
        String vmUuid = "";
        try {
            vmUuid = getVirtualMachineUuid(vmTemplateNutanix, vmName, 0, vmUuid);
            if (ObjectUtils.isEmpty(vmUuid)) {
                // An unresolved name throws; the message joins template name and VM name with _+_,
                // the same form used as cache keys.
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
                    // The UUID came from the cache or a category query but the VM is gone; this is
                    // reported as success without a VM.
                    log.error("VM with id {} is not present on Prism Central", vmUuid);
                    vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED);
                    vmTask.setTaskStatus(XpeTask.TaskStatus.COMPLETED);
                    return vmTask;
                } else {
                    // handleErrorMessage marks the task FAILED and COMPLETED and throws from
                    // inside createErrorResponse, so the exception raised here already carries the
                    // task.
                    throw handleErrorMessage(response,vmTask);
                }
            }
        } catch (Exception e) {
            // Every failure, the not-found case included, is rethrown with LogHelper's cause text
            // and the original exception as cause.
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
        // The GET_VM task built here exists only to give error messages a task id and operation
        // name.
        return getVirtualMachineById(vmUuid, VmTask.builder().id(vmUuid).vmOperation(VmTask.VmOperation.GET_VM).build());
    }

    /**
     * Returns a VirtualMachine without metadata, not null, for a 404 and for other failure
     * statuses after getExceptionMessage logs them; transport and parse failures throw
     * ApeException. Callers test getMetadata to tell a missing VM from a found one.
     */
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
                    return new VirtualMachine();
                } else {
                    // getExceptionMessage only builds and logs the message; execution falls
                    // through to the empty result below.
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
        // Reads the v4 ETag that the v4 action calls in this class send as a precondition. Returns
        // an empty string on 404 or another failure status, null when a successful reply has no
        // etag header, and throws when no config is loaded.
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
                        // OkHttp never returns null headers, so this runs for every successful
                        // reply; get returns null if the header is absent.
                        etag = response.headers().get("etag");
                    } else if (response.code() == 404) {
                        log.error("VM with id {} is not present on Prism Central", vmUuid);  // Log if VM is not found
                    } else {
                        // Log error if request was not successful
                        log.error("Request was not successful. Response Code: {}, Response Message: {}", response.code(), response.message());
                    }
                } catch (Exception e) {
                    // The inner rethrow keeps only the message; the outer catch wraps it once
                    // more.
                    throw new ApeException(e.getMessage());  // Throw exception with error message
                }
            }
            else {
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
        // Returns the parsed v3 task on success. A non-2xx status returns an empty TaskStatus
        // without logging, and a missing config also returns an empty one, so callers cannot tell
        // these cases apart from the result alone.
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
                            // Streams the body straight into TaskStatus instead of first buffering
                            // it as a string.
                            taskStatus = objectMapper.readValue(response.body().byteStream(), TaskStatus.class);
                            return taskStatus;
                        } else {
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


    /**
     * Creates a category key named by the template id and a value equal to the template name; VMs
     * later tagged id:name are what getVirtualMachineUuid and getAllVirtualMachines search for.
     * The five-second sleep runs before any request on every call, including the HCS path that
     * starts with this method.
     */
    @Override
    public TemplateTask prepareDtemplate(VmTemplateNutanix vmTemplateNutanix) throws ApeException {
        sleepUninterruptibly(5000L, "template prepare");
        TemplateTask templateTask = TemplateTask.builder()
                .templateOperation(TemplateTask.TemplateOperation.PREPARE)
                .id(vmTemplateNutanix.getId())
                .build();
        try {
            // The value is created only after the key, since the value's URL nests under the key;
            // both helpers return true or throw.
            boolean categoryKeyResult = createCategoryKey(vmTemplateNutanix.getId(), templateTask);
            boolean categoryValueResult = categoryKeyResult
                    && createCategoryValue(vmTemplateNutanix.getId(), vmTemplateNutanix.getName(), templateTask);

            if (categoryKeyResult && categoryValueResult) {
                templateTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED)
                        .setTaskStatus(XpeTask.TaskStatus.COMPLETED);
            } else {
                throw new ApeException("Prism Central Connection Failed", templateTask);
            }
            return templateTask;
        } catch (ApeException e) {
            // Rethrown with the task the inner exception carried, which in this flow is this
            // templateTask with its error message set.
            throw new ApeException(e.getMessage(), e.getXpeTask());
        } catch (Exception e) {
            throw new ApeException(e.getMessage(), templateTask);
        }
    }

    /**
     * Runs the plain prepare, then under the lock for the image UUID and cluster scope makes sure
     * the scope and owner categories exist and that an internal parent VM tagged with both is in
     * place. An existing readable VM is retagged and reused; otherwise a new one is deployed from
     * the template, tagged and cached. Any failure after deployment deletes the new VM through
     * failPrepareInternalParent and returns a FAILED task instead of throwing.
     */
    @Override
    public TemplateTask prepareDtemplateWithInternalParentVm(VmTemplateNutanix vmTemplateNutanix) throws ApeException {
        TemplateTask templateTask = prepareDtemplate(vmTemplateNutanix);
        if (templateTask.getPrismCentralTaskStatus() != XpeTask.PrismCentralTaskStatus.SUCCEEDED
                || templateTask.getTaskStatus() != XpeTask.TaskStatus.COMPLETED) {
            // Returns the prepare result unchanged so no internal parent work starts after a
            // failed prepare.
            return templateTask;
        }

        String horizonTemplateId = vmTemplateNutanix.getId();
        // The image UUID keys the lock, the scope hash, the cache and the VM name, while the
        // template's own id names the owner category. Two templates built on the same image and
        // cluster therefore share one internal parent VM and one lock, each adding its own owner
        // tag.
        String prismTemplateUuid = getPrimaryTemplateUuid(vmTemplateNutanix);
        String clusterScope = getClusterScopeFromTemplate(vmTemplateNutanix);
        String internalParentVmName = getInternalParentVmName(prismTemplateUuid);
        Object categoryMutationLock = getCategoryMutationLock(prismTemplateUuid, clusterScope);
        String scopedTemplateValue = getInternalParentScopeCategoryValue(prismTemplateUuid, clusterScope);
        String ownerCategoryKey = getInternalParentOwnerCategoryKey(horizonTemplateId);
        // Stays null until a deploy returns a UUID; the catch blocks pass it to cleanup, so a
        // failure before deployment deletes nothing.
        String createdInternalParentVmUuid = null;

        try {
            // Held across category creation, lookup, deploy and tagging, including every task
            // poll, so a concurrent prepare, delete or unprime for the same scope waits for the
            // whole sequence.
            synchronized (categoryMutationLock) {
                // The scope key and this scope's hashed value must exist before any VM can be
                // tagged with them; values that already exist answer 409 and count as success.
                if (!createCategoryKey("hcs_itvm_scope", templateTask)
                        || !createCategoryValue("hcs_itvm_scope", scopedTemplateValue, templateTask)) {
                    templateTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                            .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                            .setErrorMessage("Failed to create HCS ITVM scope category metadata");
                    return templateTask;
                }

                // Every template gets its own owner key with the single value true; tagging a VM
                // with it records that this template uses the VM.
                if (!createCategoryKey(ownerCategoryKey, templateTask)
                        || !createCategoryValue(ownerCategoryKey, "true", templateTask)) {
                    templateTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                            .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                            .setErrorMessage("Failed to create HCS ITVM owner category metadata");
                    return templateTask;
                }

                // Cache first, then a paged category query on the scope value for a VM named
                // <imageUuid>_itvm; a query hit is cached by that lookup.
                String existingInternalParentVmUuid = getInternalParentVmUuidFromCacheOrPrism(vmTemplateNutanix);
                if (ObjectUtils.isNotEmpty(existingInternalParentVmUuid)) {
                    VirtualMachine existingInternalParentVm = getVirtualMachineById(existingInternalParentVmUuid);
                    // A mapped UUID whose VM reads back without metadata is treated as gone: the
                    // mapping is dropped below and a new VM is deployed.
                    if (ObjectUtils.isNotEmpty(existingInternalParentVm) && ObjectUtils.isNotEmpty(existingInternalParentVm.getMetadata())) {
                        // Merge mode keeps the VM's existing categories, so adding this template's
                        // owner tag leaves other templates' owner tags in place.
                        VmTask ownerCategoryTask = addVMToCategoryInternal(internalParentVmName,
                                existingInternalParentVmUuid,
                                ownerCategoryKey,
                                "true",
                                true);
                        if (ownerCategoryTask.getTaskStatus().equals(XpeTask.TaskStatus.COMPLETED)
                                && ownerCategoryTask.getPrismCentralTaskStatus().equals(XpeTask.PrismCentralTaskStatus.SUCCEEDED)) {
                            // The scope tag is applied after the owner tag; both must succeed
                            // before the VM is reused.
                            VmTask scopeCategoryTask = addVMToCategoryInternal(internalParentVmName,
                                    existingInternalParentVmUuid,
                                    "hcs_itvm_scope",
                                    scopedTemplateValue,
                                    true);
                            if (scopeCategoryTask.getTaskStatus().equals(XpeTask.TaskStatus.COMPLETED)
                                    && scopeCategoryTask.getPrismCentralTaskStatus().equals(XpeTask.PrismCentralTaskStatus.SUCCEEDED)) {
                                log.info("Reusing existing internal parent VM {} for template {}", existingInternalParentVmUuid, prismTemplateUuid);
                                // Refreshes the cache entry; a cache hit above did not rewrite it,
                                // a query hit already did.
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
                    // Reached when the mapped VM cannot be read; the stale mapping is removed
                    // before deploying a replacement.
                    log.warn("Internal parent VM {} is missing for template {}. Recreating it.", existingInternalParentVmUuid, prismTemplateUuid);
                    unregisterTemplateMapping(prismTemplateUuid, clusterScope);
                }

                // Only the VM id is set, so deployVm names the VM <imageUuid>_itvm, sends no
                // cloud-init and applies the template's network settings if any.
                NutanixVmCustomization internalParentCustomization = new NutanixVmCustomization();
                internalParentCustomization.setVmId(internalParentVmName);
                // deployInternalParentVm does no power-on, guest tools or template category work;
                // the VM is left exactly as the deploy task created it.
                VmTask internalParentDeployTask = deployInternalParentVm(vmTemplateNutanix, internalParentCustomization);
                // A deploy that reports success without a UUID also fails;
                // failPrepareInternalParent skips cleanup when the UUID is empty.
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
                    // Cleared before the explicit cleanup call so the catch blocks cannot attempt
                    // the same delete a second time if anything below throws.
                    createdInternalParentVmUuid = null;
                    return failPrepareInternalParent(templateTask,
                            ownerErr,
                            internalParentCustomization.getVmId(),
                            internalParentDeployTask.getId(),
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
                            internalParentDeployTask.getId(),
                            prismTemplateUuid);
                }

                // Cached only after both tags succeed, so this method never caches a VM that lacks
                // its owner and scope tags.
                registerInternalParentVmMapping(prismTemplateUuid, clusterScope, createdInternalParentVmUuid);
                log.info("Created internal parent VM {} for template {}", createdInternalParentVmUuid, prismTemplateUuid);
                return templateTask;
            }
        } catch (ApeException e) {
            // Errors anywhere in the sequence, including throws from category creation or lookup,
            // end as a FAILED task, with the VM created in this call (if any) deleted.
            return failPrepareInternalParent(templateTask, e.getMessage(), internalParentVmName, createdInternalParentVmUuid, prismTemplateUuid);
        } catch (Exception e) {
            return failPrepareInternalParent(templateTask, LogHelper.getCause(e), internalParentVmName, createdInternalParentVmUuid, prismTemplateUuid);
        }
    }

    /**
     * Non-HCS delete: owner detach, internal parent VM handling and owner and scope category
     * cleanup are all skipped.
     */
    @Override
    public TemplateTask deleteDtemplate(VmTemplateNutanix vmTemplateNutanix) throws ApeException {
        return deleteDtemplateInternal(vmTemplateNutanix, false);
    }

    /**
     * Lists the template's VMs, starts an async delete for each, polls all started tasks together,
     * and removes the template's categories only when no VM failed. With
     * retainSharedInternalParentVm the owner tag is also detached from the mapped internal parent
     * VM, which is deleted once no owner tags remain, and the owner and scope category values are
     * removed.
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
        // For this operation the task id is the template name, not its id.
        TemplateTask templateTask = TemplateTask.builder()
                .templateOperation(TemplateTask.TemplateOperation.DESTROY)
                .id(dTemplateName)
                .build();
        templateTask.setSuccessfulVms(successfulVmsList)
                .setSuccessfulVmsCount(successfulVms)
                .setFailedVms(failedVmsList)
                .setFailedVmsCount(failedVms);

        try {
            // The list task's Prism status is not consulted, only its VM list, so a failed listing
            // with no VMs gathered proceeds as an empty template.
            TemplateTask getAllVmsTask = getAllVirtualMachinesTask(vmTemplateNutanix);
            List<VirtualMachine> virtualMachineList = getAllVmsTask.getVirtualMachinesList();
            List<String> vmTaskIdList = new ArrayList<>();

            // With no VMs, cleanup runs at once. If it fails, the code falls through: the loop and
            // the poll do nothing, and the failedVms == 0 block below runs the same cleanup a
            // second time and sets the final status.
            if (ObjectUtils.isEmpty(virtualMachineList)) {
                boolean categoryCleanupSucceeded;
                synchronized (categoryMutationLock) {
                    // In the non-HCS flow the detach is skipped and counts as success; in the HCS
                    // flow it runs before the category values are deleted.
                    boolean detachedOwnerCategory = !retainSharedInternalParentVm
                            || detachTemplateOwnerCategoryFromInternalParentVm(vmTemplateNutanix, dTemplateId, dTemplateName, templateTask);
                    // && stops at the first false, so a failed value cleanup leaves the template's
                    // category key in place. A false from deleteCategoryKey only sets the error
                    // message and does not throw.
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

            // Each delete is started without waiting. A start failure counts the VM as failed at
            // once, while started deletes are polled together below.
            for (VirtualMachine virtualMachine : virtualMachineList) {
                try {
                    // deleteVmAsync stores the RUNNING task in TaskManager under its Prism task
                    // UUID, which is what taskPoller and getTask read.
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

            // Blocks until TaskManager reports every started task finished, sleeping five seconds
            // after each unfinished check.
            taskPoller(vmTaskIdList);

            for (String vmTaskId : vmTaskIdList) {
                // Tasks still lacking either status after polling are neither counted nor removed
                // from the task map.
                VmTask vmTask = (VmTask) taskManager.getTask(vmTaskId);
                if (ObjectUtils.isNotEmpty(vmTask.getPrismCentralTaskStatus()) && ObjectUtils.isNotEmpty(vmTask.getTaskStatus())) {
                    if (vmTask.getPrismCentralTaskStatus().equals(XpeTask.PrismCentralTaskStatus.SUCCEEDED) && vmTask.getTaskStatus().equals(XpeTask.TaskStatus.COMPLETED)) {
                        // Clears the cached internal parent VM mapping for this scope after each
                        // successful delete, so the next lookup queries Prism again.
                        unregisterTemplateMapping(prismTemplateUuid, getClusterScopeFromTemplate(vmTemplateNutanix));
                        successfulVmsList.add(vmTask.getName());
                        successfulVms++;
                    } else if (vmTask.getPrismCentralTaskStatus().equals(XpeTask.PrismCentralTaskStatus.FAILED) && vmTask.getTaskStatus().equals(XpeTask.TaskStatus.COMPLETED)) {
                        failedVmsList.add(vmTask.getName());
                        failedVms++;
                    }
                    // Removes the finished entry so the shared task map does not keep it.
                    taskManager.getTaskMap().remove(vmTaskId);
                }
            }

            // Categories are removed only when every VM delete succeeded. Otherwise the remaining
            // VMs stay tagged, so they can still be found by category, and both status fields of
            // the template task stay unset.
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
                    // A thrown cleanup error fails the task but keeps the counts set below.
                    templateTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED).setTaskStatus(XpeTask.TaskStatus.COMPLETED);
                }
            }

            templateTask.setSuccessfulVms(successfulVmsList).setSuccessfulVmsCount(successfulVms)
                    .setFailedVms(failedVmsList).setFailedVmsCount(failedVms);
            return templateTask;

        } catch (ApeException e) {
            // Outer failures, such as the ApeException getAllVirtualMachinesTask throws without a
            // config, return a FAILED task instead of propagating.
            templateTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED).setTaskStatus(XpeTask.TaskStatus.COMPLETED);
            return templateTask;
        } catch (Exception e) {
            templateTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED).setTaskStatus(XpeTask.TaskStatus.COMPLETED);
            return templateTask;
        }
    }

    /**
     * Builds the owner key from the template id and runs the non-preserving detach used by the HCS
     * delete flow: the mapped internal parent VM loses this template's owner tag and is deleted
     * once no other owner remains.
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
     * Two modes. With preserveMappedInternalParentVm, used by unprime, it cleans only stale
     * duplicates, meaning VMs tagged for this scope or owner that are not the mapped one, and
     * never touches the mapped VM. Without it, the owner tag is removed from the mapped VM and
     * that VM is deleted if no owner remains. Returns false on the first failed cleanup.
     */
    private boolean detachTemplateOwnerCategoryFromInternalParentVm(VmTemplateNutanix vmTemplateNutanix,
                                                                   String ownerTemplateId,
                                                                   String ownerTemplateName,
                                                                   String ownerCategoryKey,
                                                                   TemplateTask templateTask,
                                                                   boolean preserveMappedInternalParentVm) throws ApeException {
        // The lookup may run a category query and cache its result, so this call can register a
        // mapping even in delete flows.
        String mappedInternalParentVmUuid = getInternalParentVmUuidFromCacheOrPrism(vmTemplateNutanix);

        if (preserveMappedInternalParentVm) {
            // Cleanup only stale duplicates:
            //   1) scope+owner matches that are not the mapped ITVM
            //   2) owner-only matches that are not the mapped ITVM
            LinkedHashSet<String> staleInternalParentVmUuids = new LinkedHashSet<>();

            // Candidates named <imageUuid>_itvm whose fresh categories hold both this scope value
            // and this template's owner key.
            List<String> scopeAndOwnerCandidates =
                    getInternalParentVmUuidsByScopeAndOwner(vmTemplateNutanix, ownerCategoryKey);
            if (ObjectUtils.isNotEmpty(scopeAndOwnerCandidates)) {
                // With no mapped VM every candidate is stale; otherwise all candidates except the
                // mapped UUID are.
                scopeAndOwnerCandidates.stream()
                        .filter(uuid -> ObjectUtils.isEmpty(mappedInternalParentVmUuid) || !uuid.equals(mappedInternalParentVmUuid))
                        .forEach(staleInternalParentVmUuids::add);
            }

            // Owner-only search: VMs whose names end in _itvm, in the template's cluster scope,
            // tagged with this owner key, whatever their scope value.
            List<String> ownerOnlyCandidates = getInternalParentVmUuidsByOwner(vmTemplateNutanix, ownerCategoryKey);
            if (ObjectUtils.isNotEmpty(ownerOnlyCandidates)) {
                ownerOnlyCandidates.stream()
                        .filter(uuid -> ObjectUtils.isEmpty(mappedInternalParentVmUuid) || !uuid.equals(mappedInternalParentVmUuid))
                        .forEach(staleInternalParentVmUuids::add);
            }

            // The LinkedHashSet drops UUIDs found by both searches and keeps discovery order; the
            // first failing cleanup stops the loop and fails the whole call.
            for (String staleInternalParentVmUuid : staleInternalParentVmUuids) {
                boolean cleanupSucceeded = detachOwnerCategoryAndDeleteIfLastOwner(staleInternalParentVmUuid,
                        ownerCategoryKey,
                        ownerTemplateId,
                        ownerTemplateName,
                        templateTask);
                if (!cleanupSucceeded) {
                    return false;
                }
            }

            // In preserve mode the mapped VM keeps this template's owner tag; only duplicates were
            // cleaned.
            if (ObjectUtils.isNotEmpty(mappedInternalParentVmUuid)) {
                log.debug(
                        "Delete: preserving mapped internal parent VM {} for template {}. Cleaned stale candidate count={} (scopeMatchCount={}, ownerMatchCount={})",
                        mappedInternalParentVmUuid,
                        ownerTemplateId,
                        staleInternalParentVmUuids.size(),
                        scopeAndOwnerCandidates.size(),
                        ownerOnlyCandidates.size());
                return true;
            }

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

        // Reached in non-preserve mode, and in preserve mode only when there is neither a mapping
        // nor anything stale, in which case the call succeeds with no change.
        if (ObjectUtils.isEmpty(mappedInternalParentVmUuid)) {
            log.debug("Delete: no internal parent VM mapping found for template {}. Skipping ITVM detach or delete.", ownerTemplateId);
            return true;
        }

        // Removes this template's tags from the mapped VM and deletes the VM when it was the last
        // owner.
        return detachOwnerCategoryAndDeleteIfLastOwner(mappedInternalParentVmUuid,
                ownerCategoryKey,
                ownerTemplateId,
                ownerTemplateName,
                templateTask);
    }

  /**
   * Detach owner category from ITVM and delete ITVM if it is no longer shared by any template.
   *
   * @param internalParentVmUuid ITVM UUID
   * @param ownerCategoryKey owner category key to detach
   * @param ownerTemplateId template id being processed
   * @param ownerTemplateName template name being processed
   * @param templateTask operation status
   * @return true on success/recoverable skip, false on required operation failure
   */
  private boolean detachOwnerCategoryAndDeleteIfLastOwner(
      String internalParentVmUuid,
      String ownerCategoryKey,
      String ownerTemplateId,
      String ownerTemplateName,
      TemplateTask templateTask) throws ApeException {

    // A VM that cannot be read counts as success, so an already missing internal parent VM does
    // not block template deletion.
    VirtualMachine internalParentVm = getVirtualMachineById(internalParentVmUuid);
    if (ObjectUtils.isEmpty(internalParentVm)
        || ObjectUtils.isEmpty(internalParentVm.getMetadata())
        || ObjectUtils.isEmpty(internalParentVm.getStatus())
        || ObjectUtils.isEmpty(internalParentVm.getStatus().getName())) {
      log.debug("Delete: mapped internal parent VM {} is not readable. Skipping ITVM detach for template {}.",
          internalParentVmUuid, ownerTemplateId);
      return true;
    }

    Map<String, String> categories = internalParentVm.getMetadata().getCategories();
    // Absence of the owner key is success, so repeating the call after a completed detach changes
    // nothing.
    if (ObjectUtils.isEmpty(categories) || !categories.containsKey(ownerCategoryKey)) {
      log.debug("Delete: owner category {} not present on ITVM {}. Skipping detach.",
          ownerCategoryKey, internalParentVmUuid);
      return true;
    }

    log.debug("Delete: removing owner category {} from ITVM {} for template {}",
        ownerCategoryKey, internalParentVmUuid, ownerTemplateId);

    // removeTemplateCategoryFromVm removes both the template id key and this template's owner key,
    // keeping other templates' owner tags and the scope tag.
    VmTask removeCategoryTask = removeTemplateCategoryFromVm(
        internalParentVmUuid,
        internalParentVm.getStatus().getName(),
        ownerTemplateId,
        ownerTemplateName);

      // Success requires the polled category update task to be COMPLETED and SUCCEEDED.
      if (removeCategoryTask.getTaskStatus().equals(XpeTask.TaskStatus.COMPLETED)
        && removeCategoryTask.getPrismCentralTaskStatus().equals(XpeTask.PrismCentralTaskStatus.SUCCEEDED)) {

      // Category mapping can be shared across templates, so check whether any other owner key remains.
      internalParentVm = getVirtualMachineById(internalParentVmUuid);
      // Re-read after the update so the owner count reflects what Prism now stores, not the local
      // copy that was sent.
      if (ObjectUtils.isEmpty(internalParentVm)
        || ObjectUtils.isEmpty(internalParentVm.getMetadata())
        || ObjectUtils.isEmpty(internalParentVm.getStatus())
        || ObjectUtils.isEmpty(internalParentVm.getStatus().getName())) {
      log.debug("Delete: mapped internal parent VM {} is not readable. Skipping ITVM detach for template {}.",
        internalParentVmUuid, ownerTemplateId);
      return true;
      }

      Map<String, String> updatedCategories = internalParentVm.getMetadata().getCategories();
      long remainingOwners = 0;
      if (ObjectUtils.isNotEmpty(updatedCategories)) {
      // Counts keys with the owner prefix. Example: with categories {hcs_itvm_scope: h,
      // hcs_itvm_owner_B: true} left after removing template A, the count is 1 and the VM is kept
      // for B.
      remainingOwners = updatedCategories.keySet().stream()
        .filter(this::isInternalParentOwnerCategoryKey)
        .count();
      }

      if (remainingOwners > 0) {
        log.debug("Delete: retaining shared ITVM {}. Remaining owner category count={}",
            internalParentVmUuid, remainingOwners);
        return true;
      }

      String internalParentVmName = internalParentVm.getStatus().getName();
      log.debug("Delete: no remaining owners. Deleting ITVM {} ({})", internalParentVmName, internalParentVmUuid);
      // deleteVm polls the delete task and treats a 404 as already deleted; other failures throw
      // ApeException, which leaves this method as an exception.
      boolean deleted = deleteVm(internalParentVmName, internalParentVmUuid);
      if (!deleted) {
        log.warn("Delete: ITVM delete failed for {} ({}) after last owner removal",
            internalParentVmName, internalParentVmUuid);
        templateTask.setErrorMessage("Failed to delete internal parent VM after last owner removal");
        return false;
      }

      log.debug("Delete: successfully deleted ITVM {} ({}) after last owner removal",
          internalParentVmName, internalParentVmUuid);
      return true;
    }

    // A failed detach keeps the VM, records the reason on the template task and returns false so
    // callers mark the operation failed.
    String error = ObjectUtils.isNotEmpty(removeCategoryTask.getErrorMessage())
        ? removeCategoryTask.getErrorMessage()
        : "Failed to remove owner category from internal parent VM";
    log.warn("Delete: failed to remove owner category {} from ITVM {}. Error: {}",
        ownerCategoryKey, internalParentVmUuid, error);
    templateTask.setErrorMessage(error);
    return false;
  }

  /**
   * Read-modify-write of a VM's categories through a v3 PUT: reads the VM, copies its categories,
   * removes the template id key and this template's owner key, clears status, sends the result and
   * polls the returned task. A VM that cannot be read gives a FAILED task without any update
   * request.
   */
  private VmTask removeTemplateCategoryFromVm(
          String vmUuid, String vmName, String dTemplateId, String dTemplateName) {

    String dTemplateVmName = dTemplateName + "_+_" + vmName;
    VmTask vmTask =
            VmTask.builder()
                    .vmOperation(VmTask.VmOperation.REMOVE_CATEGORY)
                    .taskIterationCounter(1)
                    .name(dTemplateVmName)
                    .build();

    try {

      // Built before the VM read and used later for the PUT to the same VM.
      String apiUrl =
              String.format(
                      String.format(
                              "%s:%s%s%s",
                              connectionManager.getConnectionConfig().getUrl(),
                              V3Api.PRISM_CENTRAL_PORT,
                              "/api/nutanix/v3",
                              String.format("/vms/%s", vmUuid)));

      // getVirtualMachineById returns an empty VM rather than null when the read fails, hence the
      // metadata test.
      VirtualMachine virtualMachine = getVirtualMachineById(vmUuid, vmTask);
      if (ObjectUtils.isEmpty(virtualMachine.getMetadata())) {
        vmTask
                .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                .setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                .setErrorMessage(String.format("Failed to find VM with UUID : %s, and Name %s", vmUuid, vmName));
            return vmTask;
      }

      // A fresh map ensures a VM with no categories still gets an empty map to send, and the
      // removals below work on a map this method owns.
      Map<String, String> mergedCategories = new HashMap<>();

    if (ObjectUtils.isNotEmpty(virtualMachine.getMetadata().getCategories())) {
        mergedCategories.putAll(virtualMachine.getMetadata().getCategories());
    }

      // Remove template-specific mapping from shared internal VM.
      mergedCategories.remove(dTemplateId);
      // Owner key for the same template id, so one call removes both the template's tag and its
      // internal parent VM ownership.
      mergedCategories.remove(getInternalParentOwnerCategoryKey(dTemplateId));

      virtualMachine.getMetadata().setCategories(mergedCategories);
      // Status is cleared before the PUT; the body is built from the remaining spec and metadata.
      virtualMachine.setStatus(null);

      log.info("Removing category mapping from shared internal VM : {}, dTemplateId : {}, dTemplateName: {}", vmName, dTemplateId, dTemplateName);

      String jsonBody = objectMapper.writeValueAsString(virtualMachine);
      Request request = apeRequests.putRequests(apiUrl, jsonBody);
      try (Response response = okHttpClient.newCall(request).execute()) {

        if (!response.isSuccessful() || !ObjectUtils.isNotEmpty(response.body())) {
          throw handleErrorMessage(response, vmTask);
        }

        JsonNode jsonNode = objectMapper.readTree(response.body().string());
        // v3 VM update replies carry the task UUID under status.execution_context.task_uuid; a
        // missing node throws NullPointerException, which the catch below turns into a FAILED
        // task.
        String taskUuid = jsonNode.get("status").get("execution_context").get("task_uuid").asText();
        // pollAndValidateTask sets the task id to vmUuid and blocks until TaskManager reports
        // completion.
        return pollAndValidateTask(vmUuid, vmTask, taskUuid);
      } catch (Exception e) {
        // handleException only formats a message from the exception and its cause; the status
        // fields are set here.
        String errorMessage = handleException(e, vmTask);
        vmTask
                .setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                .setErrorMessage(errorMessage);
        return vmTask;
      }
    } catch (Exception e) {
      String errorMessage = handleException(e, vmTask);
      vmTask
              .setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
              .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
              .setErrorMessage(errorMessage);
      return vmTask;
    }
  }

  /**
   * HCS delete: runs the shared delete with internal parent VM handling, then drops the cached
   * mapping for the image UUID and cluster scope.
   */
  @Override
  public TemplateTask deleteDtemplateWithInternalParentVm(VmTemplateNutanix vmTemplateNutanix)
      throws ApeException {
    String primaryTemplateId = getPrimaryTemplateUuid(vmTemplateNutanix);
    String clusterScope = getClusterScopeFromTemplate(vmTemplateNutanix);
    log.debug("Delete flow start: templateId={}, templateName={}, clusterScope={}",
      primaryTemplateId, vmTemplateNutanix.getName(), clusterScope);
    TemplateTask templateTask = deleteDtemplateInternal(vmTemplateNutanix, true);
    // Runs whatever the delete outcome, so the next lookup for this scope goes to Prism instead of
    // trusting an old entry.
    unregisterTemplateMapping(primaryTemplateId, clusterScope);
    log.debug("Delete flow end: templateId={}, prismStatus={}, taskStatus={}, error={}",
      primaryTemplateId,
      templateTask.getPrismCentralTaskStatus(),
      templateTask.getTaskStatus(),
      templateTask.getErrorMessage());
    return templateTask;
  }

  /**
   * Unprime DTemplate with internal parent owner flow.
   *
   * @param vmTemplateNutanix VM template to unprime
   */
  @Override
  public TemplateTask unPrimeDtemplateWithInternalParentVm(VmTemplateNutanix vmTemplateNutanix) {
    // Unprime keeps the mapped internal parent VM, including this template's owner tag on it, and
    // removes only stale duplicates found by scope or owner searches.
    String templateId = vmTemplateNutanix.getId();
    String templateName = vmTemplateNutanix.getName();
    String primaryTemplateId = getPrimaryTemplateUuid(vmTemplateNutanix);
    String clusterScope = getClusterScopeFromTemplate(vmTemplateNutanix);
    // Same lock as prepare and delete use for this image UUID and cluster scope.
    Object categoryMutationLock = getCategoryMutationLock(primaryTemplateId, clusterScope);
    log.debug("UnPrime flow start: templateId={}, primaryTemplateId={}, templateName={}, clusterScope={}",
      templateId, primaryTemplateId, templateName, clusterScope);
    TemplateTask templateTask =
        TemplateTask.builder()
            .templateOperation(TemplateTask.TemplateOperation.UNPRIME)
            .id(templateName)
            .build();
    templateTask
        .setSuccessfulVms(new ArrayList<>())
        .setSuccessfulVmsCount(0)
        .setFailedVms(new ArrayList<>())
        .setFailedVmsCount(0);
    try {
      boolean unPrimeSucceeded;
      // Only the detach runs under the lock; the mapping is cleared after the lock is released.
      synchronized (categoryMutationLock) {
        log.debug("UnPrime flow lock acquired: primaryTemplateId={}, clusterScope={}", primaryTemplateId, clusterScope);
        String ownerCategoryKey = getInternalParentOwnerCategoryKey(templateId);
        unPrimeSucceeded = detachTemplateOwnerCategoryFromInternalParentVm(
          vmTemplateNutanix, templateId, templateName, ownerCategoryKey, templateTask, true);
        log.debug("UnPrime flow detach result: primaryTemplateId={}, succeeded={}", primaryTemplateId, unPrimeSucceeded);
      }
      // Cleared even when the detach failed; the mapped VM itself stays, and the next lookup
      // rediscovers it by category query.
      unregisterTemplateMapping(primaryTemplateId, clusterScope);
      log.debug("UnPrime flow mapping cleared: primaryTemplateId={}, clusterScope={}", primaryTemplateId, clusterScope);
      if (unPrimeSucceeded) {
        templateTask
            .setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED)
            .setTaskStatus(XpeTask.TaskStatus.COMPLETED);
      } else {
        templateTask
          .setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
          .setTaskStatus(XpeTask.TaskStatus.COMPLETED);
      }
      log.debug("UnPrime flow end: primaryTemplateId={}, prismStatus={}, taskStatus={}, error={}",
        primaryTemplateId,
        templateTask.getPrismCentralTaskStatus(),
        templateTask.getTaskStatus(),
        templateTask.getErrorMessage());
    } catch (Exception e) {
      templateTask
          .setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
          .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
          .setErrorMessage(LogHelper.getCause(e));
      log.debug("UnPrime flow exception: primaryTemplateId={}, clusterScope={}", primaryTemplateId, clusterScope, e);
    }
    return templateTask;
  }

  /**
   * Delete template category only from Prism.
   * VM association cleanup is enabled only when force=true.
   *
   * @param vmTemplateNutanix template
   * @param force true to remove category from associated VMs first
   */
  @Override
  public TemplateTask deleteTemplateCategoryOnly(VmTemplateNutanix vmTemplateNutanix, boolean force) {
    String templateId = vmTemplateNutanix.getId();
    String templateName = vmTemplateNutanix.getName();
    log.debug("Delete template category only flow start: templateId={}, templateName={}, force={}",
        templateId, templateName, force);

    TemplateTask templateTask =
        TemplateTask.builder()
            .templateOperation(TemplateTask.TemplateOperation.DELETE_TEMPLATE_CATEGORY)
            .id(templateName)
            .build();

    try {
      // With force, every VM tagged for the template has the tag removed first; one failure stops
      // here with both categories untouched.
      if (force) {
        boolean associationCleanupSucceeded =
            disassociateTemplateCategoryFromVms(vmTemplateNutanix, templateTask);
        if (!associationCleanupSucceeded) {
          templateTask
              .setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
              .setTaskStatus(XpeTask.TaskStatus.COMPLETED);
          return templateTask;
        }
      }

      // Key then value: the template id is the key and the name the value. Unlike the && chains
      // elsewhere, both deletes run unless the value delete throws; a 404 from either counts as
      // success.
      boolean categoryValueDeleted = deleteCategoryValue(templateId, templateName, templateTask);
      boolean categoryKeyDeleted = deleteCategoryKey(templateId, templateTask);

      if (categoryValueDeleted && categoryKeyDeleted) {
        templateTask
            .setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED)
            .setTaskStatus(XpeTask.TaskStatus.COMPLETED);
      } else {
        templateTask
            .setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
            .setTaskStatus(XpeTask.TaskStatus.COMPLETED);
      }

      log.debug("Delete template category only flow end: templateId={}, templateName={}, prismStatus={}, taskStatus={}, error={}",
          templateId,
          templateName,
          templateTask.getPrismCentralTaskStatus(),
          templateTask.getTaskStatus(),
          templateTask.getErrorMessage());
    } catch (Exception e) {
      templateTask
          .setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
          .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
          .setErrorMessage(LogHelper.getCause(e));
      log.debug("Delete template category only flow exception: templateId={}, templateName={}",
          templateId, templateName, e);
    }

    return templateTask;
  }

  /**
   * Lists tagged VMs and strips the template's tags from each in turn, stopping at the first
   * failure. An empty list is success and a failed listing is failure.
   */
  private boolean disassociateTemplateCategoryFromVms(
      VmTemplateNutanix vmTemplateNutanix, TemplateTask templateTask) {
    TemplateTask listTask = getAllVirtualMachinesTask(vmTemplateNutanix);
    if (XpeTask.PrismCentralTaskStatus.FAILED.equals(listTask.getPrismCentralTaskStatus())) {
      templateTask.setErrorMessage(listTask.getErrorMessage());
      return false;
    }

    if (ObjectUtils.isEmpty(listTask.getVirtualMachinesList())) {
      return true;
    }

    for (VirtualMachine virtualMachine : listTask.getVirtualMachinesList()) {
      // A VM without metadata has no UUID and fails the whole call below; a missing status falls
      // back to the UUID as the display name.
      String vmUuid =
          virtualMachine.getMetadata() != null ? virtualMachine.getMetadata().getUuid() : null;
      String vmName =
          virtualMachine.getStatus() != null ? virtualMachine.getStatus().getName() : vmUuid;

      if (ObjectUtils.isEmpty(vmUuid)) {
        templateTask.setErrorMessage("Failed to disassociate category because VM UUID is empty");
        return false;
      }

      VmTask removeTask =
          removeTemplateCategoryFromVm(
              vmUuid, vmName, vmTemplateNutanix.getId(), vmTemplateNutanix.getName());
      // Failure keeps the VM's own error text when it has one.
      if (!isTaskSucceeded(removeTask)) {
        templateTask.setErrorMessage(
            ObjectUtils.isNotEmpty(removeTask.getErrorMessage())
                ? removeTask.getErrorMessage()
                : "Failed to disassociate category from VM " + vmName);
        return false;
      }
    }

    return true;
  }

  /**
   * Tolerates a null task; both COMPLETED and SUCCEEDED are required, so RUNNING or FAILED tasks
   * give false.
   */
  private boolean isTaskSucceeded(VmTask vmTask) {
    return ObjectUtils.isNotEmpty(vmTask)
        && XpeTask.PrismCentralTaskStatus.SUCCEEDED.equals(vmTask.getPrismCentralTaskStatus())
        && XpeTask.TaskStatus.COMPLETED.equals(vmTask.getTaskStatus());
  }

  /**
   * Starts a v3 VM delete and returns as soon as Prism accepts it: the task is stored RUNNING in
   * TaskManager under the Prism task UUID and the caller polls it. Any failure, including a
   * non-2xx reply or a missing config, is thrown as ApeException.
   */
  public VmTask deleteVmAsync(String vmUuid, String vmName, String dTemplateId, String dTemplateName) {

    // The template_+_vm name is what deleteDtemplateInternal lists as succeeded or failed after
    // polling.
    String dTemplateVmName = dTemplateName + "_+_" + vmName;
    VmTask vmTask =
      VmTask.builder()
        .vmOperation(VmTask.VmOperation.DELETE_VM)
        .id(vmUuid)
        .name(dTemplateVmName)
        .build();

    try {

      if (ObjectUtils.isNotEmpty(connectionManager.getConnectionConfig())) {

        String apiUrl =
          String.format(
            String.format(
              "%s:%s%s%s",
              connectionManager.getConnectionConfig().getUrl(),
              V3Api.PRISM_CENTRAL_PORT,
              "/api/nutanix/v3",
              String.format("/vms/%s", vmUuid)));

        Request request = apeRequests.deleteRequests(apiUrl);
        try (Response response = okHttpClient.newCall(request).execute()) {

          // The message is stored on the task before throwing; the catches below rewrap the
          // exception, so the caller sees the message text.
          if (!response.isSuccessful() || !ObjectUtils.isNotEmpty(response.body())) {
            String errorMessage =
              String.format(
                "Request was not successful. Response Code: %s, Response Message: %s",
                response.code(), response.message());
            vmTask.setErrorMessage(errorMessage);
            throw new ApeException(errorMessage, vmTask);
          }

          JsonNode jsonNode = objectMapper.readTree(response.body().string());
          String taskUuid =
            jsonNode.get("status").get("execution_context").get("task_uuid").asText();
          vmTask.setTaskStatus(XpeTask.TaskStatus.RUNNING).setTaskUuid(taskUuid);
          log.info("Successfully started to delete the VM : {} dtemplateId: {}, dtemplateName: {}, VM Id : {} || Task Id {}", vmName, dTemplateId, dTemplateName, vmUuid, taskUuid);
          // Registered before returning so taskPoller and TaskManager can find the task by UUID.
          taskManager.updateTask(taskUuid, vmTask);
          return vmTask;

        } catch (ApeException e) {
          throw new ApeException(e.getMessage(), e);
        }
      } else {
        throw new ApeException("Prism Central Connection Failed", vmTask);
      }
    } catch (Exception e) {
      throw new ApeException(e.getMessage(), e);
    }
  }

  /**
   * PUTs a v3 category key named by the argument. A 2xx or 409 returns true; any other status
   * throws ApeException carrying the task whose error message it set. A missing config also
   * throws, so this method returns true or throws and never returns false.
   */
  private Boolean createCategoryKey(String templateName, TemplateTask templateTask) throws ApeException {

    try {
      if (ObjectUtils.isNotEmpty(connectionManager.getConnectionConfig())) {

        String apiUrl =
          String.format(
            String.format(
              "%s:%s%s%s",
              connectionManager.getConnectionConfig().getUrl(),
              V3Api.PRISM_CENTRAL_PORT,
              "/api/nutanix/v3",
              String.format("/categories/%s", templateName)));

        // Only the name is set; other category fields are left as the model defaults.
        Category category = new Category();
        category.setName(templateName);
        String jsonBody = objectMapper.writeValueAsString(category);

        Request request = apeRequests.putRequests(apiUrl, jsonBody);

        try (Response response = okHttpClient.newCall(request).execute()) {

          // Read before the status checks so the body can go into the error message; a body can be
          // read only once.
          String responseBody = ObjectUtils.isNotEmpty(response.body()) ? response.body().string() : "";

          if (response.isSuccessful()) {
            log.info("Successfully created the category {}", templateName);
            return true;
          }

          // A 409 means the category key already exists; treat it as success.
          if (response.code() == 409) {
            log.info("Category key {} already exists. Continuing.", templateName);
            return true;
          }

          String errorMessage = String.format(
                  "Request was not successful. Response Code: %s, Response Message: %s, Response Body: %s",
                  response.code(), response.message(), responseBody);

          templateTask.setErrorMessage(errorMessage);
          throw new ApeException(errorMessage, templateTask);
        } catch (ApeException e) {
          // Rethrown with the task from the inner exception so the caller's task keeps the error
          // message.
          throw new ApeException(e.getMessage(), e.getXpeTask());
        }
      } else {
        throw new ApeException("Prism Central Connection Failed", templateTask);
      }

    } catch (ApeException e) {
      throw new ApeException(e.getMessage(), e.getXpeTask());
    } catch (Exception e) {
      throw new ApeException(e.getMessage(), templateTask);
    }
  }

    /*
 * Implementation of ApeServiceV2 for Nutanix Prism Central operations.
 */

    /**
     * Creates a category value under the given category key in Prism Central.
     * An already existing value (HTTP 409) is treated as success.
     *
     * @param dTemplateId The category key in Prism Central
     * @param dTemplateName The category value to create
     * @param templateTask The task that receives the error message on failure
     * @return true when the value was created or already exists
     * @throws ApeException If the request fails or Prism Central is not connected
     */
    private Boolean createCategoryValue(String dTemplateId, String dTemplateName, TemplateTask templateTask) throws ApeException {
        try {
            if (ObjectUtils.isNotEmpty(connectionManager.getConnectionConfig())) {

                // Construct the API URL to create the category value in Prism Central
                String apiUrl = String.format(String.format("%s:%s%s%s", connectionManager.getConnectionConfig().getUrl(), V3Api.PRISM_CENTRAL_PORT, "/api/nutanix/v3", String.format("/categories/%s/%s", dTemplateId, dTemplateName)));
                // The value appears in both the URL path and the body.
                Category category = new Category();
                category.setValue(dTemplateName);
                String jsonBody = objectMapper.writeValueAsString(category);
                Request request = apeRequests.putRequests(apiUrl, jsonBody);

                // Execute the PUT request to Prism Central
                try ( Response response = okHttpClient.newCall(request).execute()) {
                    // Read once up front, for use in the error message on failure.
                    String responseBody = ObjectUtils.isNotEmpty(response.body()) ? response.body().string() : "";

                    if (response.isSuccessful()) {
                        log.info("Successfully created the category value {} in category key {}",dTemplateName,dTemplateId);
                        return true;
                    } else {
                        if (response.code() == 409) {
                            log.info("Category value {} already exists in category key {}. Continuing.",dTemplateName,dTemplateId);
                            return true;
                        } else {
                            String errorMessage = String.format("Request was not successful. Response Code: %s, Response Message: %s, Response Body: %s",
                                    response.code(), response.message(), responseBody);
                            // Set on the task before throwing so callers that only inspect the
                            // task still see the reason.
                            templateTask.setErrorMessage(errorMessage);
                            throw new ApeException(errorMessage, templateTask);
                        }
                    }
                } catch (ApeException e) {
                    throw new ApeException(e.getMessage(), e.getXpeTask());
                }

            } else {
                throw new ApeException("Prism Central Connection Failed", templateTask);
            }
        } catch (ApeException e) {
            throw new ApeException(e.getMessage(), e.getXpeTask());
        } catch (Exception e) {
            throw new ApeException(e.getMessage(), templateTask);
        }
    }

    /**
     * Deletes a category value under the given category key in Prism Central.
     * A value that is not present (HTTP 404) is treated as success.
     *
     * @param dTemplateName The category key in Prism Central
     * @param dTemplateId The category value to delete
     * @param templateTask The task that receives the error message on failure
     * @return true when the value was deleted or was not present
     * @throws ApeException If the request fails or Prism Central is not connected
     */
    private Boolean deleteCategoryValue(String dTemplateName, String dTemplateId, TemplateTask templateTask) throws ApeException {
        // The parameter names are the reverse of their use: the first argument is the key and the
        // second the value in the URL path.
        try {
            if (ObjectUtils.isNotEmpty(connectionManager.getConnectionConfig())) {

                // Construct the API URL to delete the category value in Prism Central
                String apiUrl = String.format(String.format("%s:%s%s%s", connectionManager.getConnectionConfig().getUrl(), V3Api.PRISM_CENTRAL_PORT, "/api/nutanix/v3", String.format("/categories/%s/%s", dTemplateName, dTemplateId)));
                Request request = apeRequests.deleteRequests(apiUrl);

                // Execute the DELETE request to Prism Central
                try ( Response response = okHttpClient.newCall(request).execute()) {

                    if (response.isSuccessful()) {
                        log.info("Successfully deleted the category value {} in category key {}",dTemplateName,dTemplateId);
                        return true;
                    } else {
                        // 404 means there is nothing to delete, which counts as success so
                        // repeated cleanups succeed.
                        if (response.code() == 404) {
                            log.info("Category value not present {} in category key {}",dTemplateName, dTemplateId);
                            return true;
                        } else {
                            String errorMessage = String.format("Request was not successful. Response Code: %s, Response Message: %s",
                                    response.code(), response.message());
                            templateTask.setErrorMessage(errorMessage);
                            throw new ApeException(errorMessage, templateTask);
                        }
                    }
                } catch (ApeException e) {
                    throw new ApeException(e.getMessage(), e.getXpeTask());
                }

            } else {
                throw new ApeException("Prism Central Connection Failed", templateTask);
            }
        } catch (ApeException e) {
            throw new ApeException(e.getMessage(), e.getXpeTask());
        } catch (Exception e) {
            throw new ApeException(e.getMessage(), templateTask);
        }
    }

    /**
     * Deletes the template's id:name value, and in the HCS flow also the owner value true, the
     * owner key and the scope value for this image UUID and cluster. Each step runs even if an
     * earlier one returned false and the result is the AND of all; deleteCategoryValue throws on
     * non-404 errors, which skips the remaining steps.
     */
    private Boolean deleteTemplateCategoryValues(String dTemplateId, String dTemplateName, String prismTemplateUuid, String clusterScope, boolean hcsFlow, TemplateTask templateTask) throws ApeException {
        log.debug("Delete category cleanup start: templateId={}, templateName={}, hcsFlow={}, clusterScope={}", dTemplateId, dTemplateName, hcsFlow, clusterScope);
        // Key then value: the template id is the key and its name the value.
        boolean deletedDefaultValue = deleteCategoryValue(dTemplateId, dTemplateName, templateTask);
        if (!deletedDefaultValue) {
            log.warn("Failed to delete category value {} in key {}", dTemplateName, dTemplateId);
        }
        // Non-HCS flow stops after the template value.
        if (!hcsFlow) {
            return deletedDefaultValue;
        }

        String ownerCategoryKey = getInternalParentOwnerCategoryKey(dTemplateId);
        boolean deletedOwnerValue = deleteCategoryValue(ownerCategoryKey, "true", templateTask);
        if (!deletedOwnerValue) {
            log.warn("Failed to delete owner category value true in key {}", ownerCategoryKey);
        }
        boolean deletedOwnerKey = deleteCategoryKey(ownerCategoryKey, templateTask);
        if (!deletedOwnerKey) {
            log.warn("Failed to delete owner category key {}", ownerCategoryKey);
        }

        // Computed the same way as in prepare, so it matches the value created there as long as
        // the image UUID and cluster scope are unchanged.
        String scopedTemplateValue = getInternalParentScopeCategoryValue(prismTemplateUuid, clusterScope);
        boolean deletedScopedValue = true;
        // getClusterScopeFromTemplate never returns an empty scope, so this value is never empty
        // and the delete below runs in every HCS call.
        if (ObjectUtils.isNotEmpty(scopedTemplateValue)) {
            deletedScopedValue = deleteCategoryValue("hcs_itvm_scope", scopedTemplateValue, templateTask);
        }
        if (!deletedScopedValue) {
            log.warn("Failed to delete scope category value {} in key {}", scopedTemplateValue, "hcs_itvm_scope");
        }

        // Example: template value and owner value deleted, owner key deletion returned false,
        // scope value deleted gives false overall.
        boolean categoryCleanupResult = deletedDefaultValue && deletedOwnerValue && deletedOwnerKey && deletedScopedValue;
        log.debug("Delete category cleanup end: templateId={}, defaultValueDeleted={}, ownerValueDeleted={}, ownerKeyDeleted={}, scopeValueDeleted={}, result={}", dTemplateId, deletedDefaultValue, deletedOwnerValue, deletedOwnerKey, deletedScopedValue, categoryCleanupResult);
        return categoryCleanupResult;
    }

    /**
     * Unlike the create and value-delete helpers, an unexpected status returns false after setting
     * the task's error message instead of throwing; 2xx and 404 return true. A missing config
     * still throws.
     */
    private Boolean deleteCategoryKey(String templateName, TemplateTask templateTask) throws ApeException {
        try {
            if (ObjectUtils.isNotEmpty(connectionManager.getConnectionConfig())) {

                // Construct the API URL to delete the category key in Prism Central
                String apiUrl = String.format(String.format("%s:%s%s%s", connectionManager.getConnectionConfig().getUrl(), V3Api.PRISM_CENTRAL_PORT, "/api/nutanix/v3", String.format("/categories/%s", templateName)));
                Request request = apeRequests.deleteRequests(apiUrl);

                // Execute the DELETE request to Prism Central
                try ( Response response = okHttpClient.newCall(request).execute()) {

                    if (response.isSuccessful()) {
                        log.info("Successfully deleted the category key {} ",templateName);
                        return true;
                    } else {
                        if (response.code() == 404) {
                            log.info("Category key does not exist {}",templateName);
                            return true;
                        } else {
                            String errorMessage = String.format("Request was not successful. Response Code: %s, Response Message: %s",
                                    response.code(), response.message());
                            templateTask.setErrorMessage(errorMessage);
                            // Returning false lets && chains in callers stop without an exception.
                            return false;
                        }
                    }
                } catch (ApeException e) {
                    throw new ApeException(e.getMessage(), e.getXpeTask());
                }

            } else {
                throw new ApeException("Prism Central Connection Failed", templateTask);
            }
        } catch (ApeException e) {
            throw new ApeException(e.getMessage(), e.getXpeTask());
        } catch (Exception e) {
            throw new ApeException(e.getMessage(), templateTask);
        }
    }

    /**
     * Clones a virtual machine from the given Nutanix template without the internal parent VM flow.
     *
     * @param vmTemplateNutanix The Nutanix template used as the base for cloning the VM.
     * @param nutanixVmCustomization Customization options for the Nutanix VM, including unique identifiers.
     * @return A VmTask object representing the result of the VM cloning task, including task status and errors if any.
     * @throws ApeException If an error occurs during VM cloning.
     */
    @Override
    public VmTask cloneVirtualMachineTask(VmTemplateNutanix vmTemplateNutanix, NutanixVmCustomization nutanixVmCustomization) throws ApeException {
        // Delegates with the internal parent VM flow off, so the template's own image id is the
        // clone source.
        return cloneVirtualMachineTask(vmTemplateNutanix, nutanixVmCustomization, false);
    }

    /**
     * Clones a virtual machine based on the provided Nutanix template and customization options.
     * This method performs the following steps:
     *  Optionally resolve the internal parent VM and use it as the clone source.
     *  Check if a connection to Prism Central is available.
     *  Generate the name for the cloned VM.
     *  Clone the virtual machine from the template.
     *  If cloning succeeds, power on the VM (installing guest tools unless skipped for HCS);
     *  for HCS the VM is then added to its category.
     *  If any step fails, the cloned VM is deleted if applicable.
     *
     * @param vmTemplateNutanix The Nutanix template used as the base for cloning the VM.
     * @param nutanixVmCustomization Customization options for the Nutanix VM, including unique identifiers.
     * @param useInternalParentVm Enables HCS internal parent VM clone flow when true.
     * @return A VmTask object representing the result of the VM cloning task, including task status and errors if any.
     * @throws ApeException If an error occurs while resolving the internal parent VM.
     */
    @Override
    public VmTask cloneVirtualMachineTask(VmTemplateNutanix vmTemplateNutanix, NutanixVmCustomization nutanixVmCustomization, boolean useInternalParentVm) throws ApeException {
        if (useInternalParentVm) {
            // The image UUID and cluster scope select the mapping; without one the method fails at
            // once, with no clone request sent.
            String templateId = getPrimaryTemplateUuid(vmTemplateNutanix);
            String clusterScope = getClusterScopeFromTemplate(vmTemplateNutanix);
            String internalParentVmUuid = getInternalParentVmUuidFromCacheOrPrism(vmTemplateNutanix);
            if (ObjectUtils.isEmpty(internalParentVmUuid)) {
                return VmTask.builder()
                        .taskStatus(XpeTask.TaskStatus.COMPLETED)
                        .prismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                        .errorMessage("Internal parent VM mapping missing for template " + templateId)
                        .vmOperation(VmTask.VmOperation.CLONE_VM)
                        .build();
            }
            // A stale mapping, where the VM is gone, is invalidated once and looked up again by
            // category query; a second miss fails the task.
            VirtualMachine internalParentVm = getVirtualMachineById(internalParentVmUuid);
            if (ObjectUtils.isEmpty(internalParentVm) || ObjectUtils.isEmpty(internalParentVm.getMetadata())) {
                log.warn("Internal parent VM {} not found for template {}. Invalidating cached mapping and retrying lookup.", internalParentVmUuid, templateId);
                unregisterTemplateMapping(templateId, clusterScope);
                internalParentVmUuid = getInternalParentVmUuidFromCacheOrPrism(vmTemplateNutanix);
                if (ObjectUtils.isNotEmpty(internalParentVmUuid)) {
                    internalParentVm = getVirtualMachineById(internalParentVmUuid);
                }
            }
            if (ObjectUtils.isEmpty(internalParentVmUuid) || ObjectUtils.isEmpty(internalParentVm) || ObjectUtils.isEmpty(internalParentVm.getMetadata())) {
                return VmTask.builder()
                        .taskStatus(XpeTask.TaskStatus.COMPLETED)
                        .prismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                        .errorMessage("Internal parent VM not found after refresh for template " + templateId + ": " + internalParentVmUuid)
                        .vmOperation(VmTask.VmOperation.CLONE_VM)
                        .build();
            }
            // The replacement keeps the original id, name, network, container and spec but points
            // its image id at the internal parent VM, so cloneVirtualMachine clones that VM.
            vmTemplateNutanix = buildCloneSourceTemplate(vmTemplateNutanix, internalParentVmUuid);
        }

        // Effectively-final copy required because the lambda below captures it.
        final VmTemplateNutanix cloneSourceTemplate = vmTemplateNutanix;
        try{
            if(ObjectUtils.isNotEmpty(connectionManager.getConnectionConfig())) {
                // Cache key in VirtualMachineCache: template name, _+_, VM id.
                String dTemplateVmName = cloneSourceTemplate.getName() + "_+_" + nutanixVmCustomization.getVmId();
                VmTask cloneVmTask = cloneVirtualMachine(cloneSourceTemplate, nutanixVmCustomization);
                if(cloneVmTask.getTaskStatus().equals(XpeTask.TaskStatus.COMPLETED) && cloneVmTask.getPrismCentralTaskStatus().equals(XpeTask.PrismCentralTaskStatus.SUCCEEDED)){
                    // Raw Callable; in HCS the null callback makes powerOnVm skip guest tools.
                    // installNutanixGuestTools mounts and enables guest tools and replaces the
                    // VM's categories with the template pair in one update.
                    Callable nutanixGuestToolsTask = shouldSkipNgtForHcs() ? null :(()-> installNutanixGuestTools(nutanixVmCustomization.getVmId(),cloneVmTask.getId(),cloneSourceTemplate.getId(), cloneSourceTemplate.getName()));
                    VmTask powerOnTask = powerOnVm(cloneSourceTemplate,nutanixVmCustomization.getVmId(),cloneVmTask.getId(),nutanixGuestToolsTask);
                    if(powerOnTask.getTaskStatus().equals(XpeTask.TaskStatus.COMPLETED) && powerOnTask.getPrismCentralTaskStatus().equals(XpeTask.PrismCentralTaskStatus.SUCCEEDED)){
                        // HCS clones get the template category here with merge semantics: the VM
                        // keeps its other categories but loses any scope and owner tags it
                        // carries.
                        if (shouldSkipNgtForHcs()) {
                            VmTask categoryTask = addVMToCategoryHcs(nutanixVmCustomization.getVmId(),cloneVmTask.getId(),cloneSourceTemplate.getId(),cloneSourceTemplate.getName(),getClusterScopeFromTemplate(cloneSourceTemplate));
                            if (!categoryTask.getTaskStatus().equals(XpeTask.TaskStatus.COMPLETED) || !categoryTask.getPrismCentralTaskStatus().equals(XpeTask.PrismCentralTaskStatus.SUCCEEDED)) {
                                // The clone is deleted before throwing so no half-configured VM
                                // stays under the template.
                                deleteVm(dTemplateVmName, cloneVmTask.getId());
                                throw new ApeException(categoryTask.getErrorMessage(), categoryTask);
                            }
                        }
                        // Caching the UUID lets getVirtualMachineUuid answer later calls for this
                        // name without a category query.
                        virtualMachineCache.setTemplateVmId(dTemplateVmName, cloneVmTask.getId());
                        return cloneVmTask;
                    }else{
                        // A power-on or guest tools failure also deletes the clone before the
                        // failure is returned.
                        deleteVm(dTemplateVmName, cloneVmTask.getId());
                        throw new ApeException(powerOnTask.getErrorMessage(), powerOnTask);
                    }
                }else {
                    // A clone that failed before Prism created the VM has no id, so there is
                    // nothing to delete.
                    if (ObjectUtils.isNotEmpty(cloneVmTask.getId())) {
                        deleteVm(dTemplateVmName, cloneVmTask.getId());
                    }
                    throw new ApeException(cloneVmTask.getErrorMessage(), cloneVmTask);
                }

            }else{

                return VmTask.builder()
                        .taskStatus(XpeTask.TaskStatus.COMPLETED)
                        .prismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                        .errorMessage("Prism Central Connection Failed")
                        .vmOperation(VmTask.VmOperation.CLONE_VM)
                        .build();
            }
        }catch (ApeException e){
            // The exception's task is the result: the clone, power-on or category task depending
            // on the failing step. deleteVm throws ApeException too, whose task is the DELETE_VM
            // task.
            return (VmTask) e.getXpeTask();
        }
    }

    /**
     * Clone without power-on or guest tools: clones, then replaces the VM's categories with only
     * the template's id:name pair, deleting the clone if that fails. Returns a FAILED task instead
     * of throwing.
     */
    public VmTask cloneVirtualMachineTaskH8(VmTemplateNutanix vmTemplateNutanix, NutanixVmCustomization nutanixVmCustomization) throws ApeException {
        VmTask cloneVmTask = VmTask.builder()
                .vmOperation(VmTask.VmOperation.CLONE_VM)
                .build();

        try{
            if(ObjectUtils.isNotEmpty(connectionManager.getConnectionConfig())) {
                String dTemplateVmName = vmTemplateNutanix.getName() + "_+_" + nutanixVmCustomization.getVmId();
                cloneVmTask = this.cloneVirtualMachine(vmTemplateNutanix, nutanixVmCustomization);
                String vmName = nutanixVmCustomization.getVmId();
                if (cloneVmTask.getTaskStatus().equals(XpeTask.TaskStatus.COMPLETED) && cloneVmTask.getPrismCentralTaskStatus().equals(XpeTask.PrismCentralTaskStatus.SUCCEEDED)) {
                    log.info("Successfully cloned VM {} with Template Name {}", dTemplateVmName, vmTemplateNutanix.getName());
                    VmTask categoryTask = this.addVMToCategory(vmName, cloneVmTask.getId(), vmTemplateNutanix.getId(), vmTemplateNutanix.getName());
                    if (categoryTask.getTaskStatus().equals(XpeTask.TaskStatus.COMPLETED) && categoryTask.getPrismCentralTaskStatus().equals(XpeTask.PrismCentralTaskStatus.SUCCEEDED)) {
                        virtualMachineCache.setTemplateVmId(dTemplateVmName, cloneVmTask.getId());
                        return cloneVmTask;
                    }else {
                        log.error("Failed to add VM {} with Template Name {} to category. Error: {}", dTemplateVmName, vmTemplateNutanix.getName(), categoryTask.getErrorMessage());
                        this.deleteVm(dTemplateVmName, cloneVmTask.getId());
                        // The thrown exception carries the clone task, which the catch below marks
                        // FAILED with the cause text.
                        throw new ApeException(categoryTask.getErrorMessage(), cloneVmTask);
                    }
                }else {
                    log.error("Failed to clone VM {} with Template Name {}. Error: {}", dTemplateVmName, vmTemplateNutanix.getName(), cloneVmTask.getErrorMessage());
                    if (ObjectUtils.isNotEmpty(cloneVmTask.getId())) {
                        this.deleteVm(dTemplateVmName, cloneVmTask.getId());
                        throw new ApeException(cloneVmTask.getErrorMessage(), cloneVmTask);
                    }else {
                        log.error("VM UUID is empty or invalid for VM Name: {}, Cloned VM won't be deleted", dTemplateVmName);
                        // A failed clone without a UUID is returned as produced, without the
                        // catch's rewrite.
                        return cloneVmTask;
                    }
                }
            }
        } catch (ApeException e){
            // All ApeExceptions, including one from deleteVm, end as a FAILED clone task.
            cloneVmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED).setTaskStatus(XpeTask.TaskStatus.COMPLETED).setErrorMessage(LogHelper.getCause(e));
            return cloneVmTask;
        }
        // Reached only when no config is loaded.
        return VmTask.builder()
                .taskStatus(XpeTask.TaskStatus.COMPLETED)
                .prismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                .errorMessage("Prism Central Connection Failed")
                .vmOperation(VmTask.VmOperation.CLONE_VM)
                .build();

    }


    /**
     * Builds and sends a v3 clone request for the VM named by the template's image id. It
     * overrides name, CPU, memory and threads from the template spec, NICs when the template lists
     * subnets, boot type from the parent, and cloud-init when given, then polls the clone task.
     * Every failure comes back as a COMPLETED and FAILED task rather than an exception.
     */
    public VmTask cloneVirtualMachine(VmTemplateNutanix vmTemplateNutanix,
                                      NutanixVmCustomization nutanixVmCustomization) throws ApeException {

        String dTemplateVmName = vmTemplateNutanix.getName() + "_+_" + nutanixVmCustomization.getVmId();

        VmTask vmTask = VmTask.builder()
                .vmOperation(VmTask.VmOperation.CLONE_VM)
                .cloneIterationCounter(1)
                .taskIterationCounter(1)
                .name(dTemplateVmName)
                .build();

        try {
            log.info("Cloning VM {} with Template Name {}", dTemplateVmName, vmTemplateNutanix.getName());
            // The image id is the UUID of the VM to clone; in the internal parent VM flow it was
            // replaced by that VM's UUID.
            String parentVmUuid = vmTemplateNutanix.getImage().getId();

            String vmId = nutanixVmCustomization.getVmId();

            // Parent VMs are cached by UUID for the instance's lifetime, up to 1000 entries, so
            // the boot config and entity version below can come from an earlier read.
            VirtualMachine parentVirtualMachine = getParentVirtualMachineForClone(parentVmUuid, vmTask);

            // Empty metadata means the parent could not be read; the ApeException becomes a FAILED
            // task in the outer catch.
            if (ObjectUtils.isEmpty(parentVirtualMachine.getMetadata()))
                throw new ApeException(String.format("Could not find parent VM : %s", parentVmUuid));

            vmTask.setParentVmUuid(parentVmUuid);

            String apiUrl = String.format(String.format("%s:%s%s%s",
                    connectionManager.getConnectionConfig().getUrl(),
                    V3Api.PRISM_CENTRAL_PORT,
                    "/api/nutanix/v3",
                    String.format("/vms/%s/clone", parentVmUuid)));

            // Create the GuestCustomization object

            GuestCustomization guestCustomization = new GuestCustomization();

            if (!ObjectUtils.isEmpty(nutanixVmCustomization.getCloudInit())) {

                // FileProcessor substitutes VM-specific values into the user data before it is
                // Base64-encoded as UTF-8.
                String customScript = fileProcessor
                        .replaceValuesInFile(vmId, nutanixVmCustomization.getCloudInit().getUser_data());
                String encodedString = Base64.getEncoder()
                        .encodeToString(customScript.getBytes(StandardCharsets.UTF_8));

                GuestCustomization.CloudInit cloudInit = new GuestCustomization.CloudInit();
                cloudInit.setUser_data(encodedString);
                // The VM id is passed as both uuid and name; see buildCloudInitMetadata.
                cloudInit.setMeta_data(this.buildCloudInitMetadata(vmId, vmId));
                guestCustomization.setCloud_init(cloudInit);
            }

            List<Nic> nicResourcesList = new ArrayList<>();

            NetworkConfigNutanix network = vmTemplateNutanix.getNetwork();
            // A null network or null subnet list keeps the parent's NICs; an empty subnet list
            // instead sends an empty nic_list.
            boolean useParentImgNetwork = (network == null) || (network.getSubnets() == null);

            if (!useParentImgNetwork) {

                for (SubnetConfigNutanix subnetConfigNutanix : network.getSubnets()) {

                    EntityReference entityReference = EntityReference.builder()
                            .name(subnetConfigNutanix.getName())
                            .uuid(subnetConfigNutanix.getUuid())
                            .kind("subnet")
                            .build();

                    // A null isConnected counts as connected; only an explicit false leaves the
                    // NIC disconnected.
                    boolean isConnected = (subnetConfigNutanix.getIsConnected() == null) || subnetConfigNutanix.getIsConnected();

                    Nic nicResources = Nic.builder()
                            .subnet_reference(entityReference)
                            .connected(isConnected)
                            .build();
                    // Empty MAC strings are sent as null.
                    nicResources.setMac_address(ObjectUtils.isNotEmpty(subnetConfigNutanix.getMacAddress()) ? subnetConfigNutanix.getMacAddress() : null);

                    nicResourcesList.add(nicResources);
                }
            }

            BootConfig bootConfig = null;
            // Status resources arrive as a generic map, so boot_config is read by key rather than
            // through a typed model.
            @SuppressWarnings("unchecked")
            Map<String, Object> resources = (Map<String, Object>) parentVirtualMachine.getStatus().getResources();

            if (resources != null && resources.get("boot_config") != null) {
                @SuppressWarnings("unchecked")
                Map<String, Object> bootConfigMap = (Map<String, Object>) resources.get("boot_config");

                if (!ObjectUtils.isEmpty(bootConfigMap) && !ObjectUtils.isEmpty(bootConfigMap.get("boot_type"))) {

                    String bootType = (String) bootConfigMap.get("boot_type");

                    log.info("Parent VM Name {} with Id {} is configured with {}. Setting boot type to {} for cloned VM {}",
                            parentVirtualMachine.getSpec().getName(), parentVmUuid, bootType, bootType, dTemplateVmName);

                    bootConfig = BootConfig.builder().boot_type(bootType).build();

                    // Device order is copied only for LEGACY boot; other boot types get only the
                    // type.
                    if (bootType.equalsIgnoreCase("LEGACY")) {
                        log.info("Setting boot device order for LEGACY boot type for cloned VM {} and boot device order list {}",
                                dTemplateVmName, bootConfigMap.get("boot_device_order_list"));
                        bootConfig.setBoot_device_order_list((List<String>) bootConfigMap.get("boot_device_order_list"));
                    }
                } else {
                    log.info("No boot configuration found for Parent VM Name {} with Id {}. Proceeding without boot config.",
                            parentVirtualMachine.getSpec().getName(), parentVmUuid);
                }

            }

            CloneRequestParams cloneRequestParams = CloneRequestParams.builder()
                    .name(vmId)
                    .num_sockets(vmTemplateNutanix.getVmSpec().getNumSockets())
                    .num_vcpus_per_socket(vmTemplateNutanix.getVmSpec().getNumVcpusPerSocket())
                    .memory_size_mib(vmTemplateNutanix.getVmSpec().getMemorySizeMib())
                    .num_threads_per_core(vmTemplateNutanix.getVmSpec().getNumThreadsPerCore())
                    .boot_config(bootConfig)
                    .build();

            if (useParentImgNetwork){
                // If network configuration is not provided, use the parent VM's network configuration.
                log.debug("Network configuration not provided, using parent image network settings.");
            } else {
                cloneRequestParams.setNic_list(nicResourcesList);
            }

            if (ObjectUtils.isNotEmpty(guestCustomization.getCloud_init())) {
                cloneRequestParams.setGuest_customization(guestCustomization);
            }

            CloneRequest cloneRequest = new CloneRequest();
            cloneRequest.setOverride_spec(cloneRequestParams);

            Metadata metadata = new Metadata();
            // Only the entity version from the parent's metadata is sent in the request metadata.
            metadata.setEntity_version(parentVirtualMachine.getMetadata().getEntity_version());

            cloneRequest.setMetadata(metadata);

            log.info("Starting VM Clone for VM Name {} | Template Name {}", dTemplateVmName, vmTemplateNutanix.getName());
            log.debug("Clone Request Params: {}", objectMapper.writerWithDefaultPrettyPrinter()
                    .writeValueAsString(cloneRequestParams), vmId);
            String jsonBody = this.objectMapper.writeValueAsString(cloneRequest);
            Request request = this.apeRequests.postRequests(apiUrl, jsonBody);

            try (Response response = okHttpClient.newCall(request).execute()) {
                if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
                    log.info("VM Cloning started {} | Template Name {}", cloneRequestParams.getName(), vmTemplateNutanix.getName());
                    JsonNode jsonNode = objectMapper.readTree(response.body().string());
                    // The v3 clone reply carries task_uuid at the top level, unlike VM update
                    // replies.
                    String taskUuid = jsonNode.get("task_uuid").asText();
                    // The task id is set to an empty string here; the caller reads the new VM's
                    // UUID from the id of the task this returns.
                    return pollAndValidateTask("", vmTask, taskUuid);
                } else {
                    throw handleErrorMessage(response, vmTask);
                }
            } catch (Exception e){
                // Covers non-2xx replies as well, since handleErrorMessage throws.
                String errorMessage =  handleException(e, vmTask);
                vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                        .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                        .setErrorMessage(errorMessage);
                return vmTask;
            }
        } catch (Exception e) {
            log.error(LogHelper.getCause(e));
            vmTask.setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                    .setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                    .setErrorMessage(LogHelper.getCause(e));
            return vmTask;
        }
    }

    /**
     * Replaces all of the VM's categories with the single template pair.
     */
    public VmTask addVMToCategory(String vmName, String vmUuid, String dTemplateId, String dTemplateName) {
        return addVMToCategoryInternal(vmName, vmUuid, dTemplateId, dTemplateName, false);
    }

    /**
     * Merge variant used by HCS and deploy flows; the VM keeps its other categories.
     */
    public VmTask addVMToCategoryHcs(String vmName, String vmUuid, String dTemplateId, String dTemplateName,
                                     String clusterScope) {
        return addVMToCategoryInternal(vmName, vmUuid, dTemplateId, dTemplateName, true);
    }

    /**
     * Read-modify-write of a VM's categories by v3 PUT, then polls the update task. In merge mode
     * the pair is added to the current map, and when the pair is a template category rather than a
     * scope or owner tag, existing scope and owner tags are removed first. Replace mode sends only
     * the one pair. Failures return a FAILED task.
     */
    private VmTask addVMToCategoryInternal(String vmName, String vmUuid, String dTemplateId,
                                           String dTemplateName, boolean mergeExistingCategories) {

        String dTemplateVmName = dTemplateName + "_+_" + vmName;

        VmTask vmTask = VmTask.builder()
                .vmOperation(VmTask.VmOperation.ADD_CATEGORY)
                .taskIterationCounter(1)
                .name(dTemplateVmName)
                .build();

        try {

            String apiUrl = String.format(String.format("%s:%s%s%s",
                    connectionManager.getConnectionConfig().getUrl(),
                    V3Api.PRISM_CENTRAL_PORT,
                    "/api/nutanix/v3",
                    String.format("/vms/%s", vmUuid)));

            // An unreadable VM gives an empty object, hence the metadata check.
            VirtualMachine virtualMachine = this.getVirtualMachineById(vmUuid, vmTask);

            if (ObjectUtils.isEmpty(virtualMachine.getMetadata())) {
                vmTask.setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                        .setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                        .setErrorMessage(String.format("Failed to find VM with UUID : %s, and Name %s", vmUuid, vmName));
                return vmTask;
            }

            if (mergeExistingCategories) {
                Map<String, String> mergedCategories = new HashMap<>();
                if (ObjectUtils.isNotEmpty(virtualMachine.getMetadata().getCategories())) {
                    mergedCategories.putAll(virtualMachine.getMetadata().getCategories());
                }

                // Example: adding key hcs_itvm_owner_T keeps existing scope and owner tags; adding
                // key T with value N removes them and sets T:N.
                boolean isItvmManagementCategory = "hcs_itvm_scope".equals(dTemplateId)
                        || isInternalParentOwnerCategoryKey(dTemplateId);
                if (!isItvmManagementCategory) {
                    mergedCategories.remove("hcs_itvm_scope");
                    mergedCategories.keySet().removeIf(this::isInternalParentOwnerCategoryKey);
                }
                mergedCategories.put(dTemplateId, dTemplateName);
                virtualMachine.getMetadata().setCategories(mergedCategories);
            } else {
                // Map.of gives an immutable single-entry map, which is only serialized here.
                virtualMachine.getMetadata().setCategories(Map.of(dTemplateId, dTemplateName));
            }
            // Status is cleared so the PUT body is built from spec and metadata.
            virtualMachine.setStatus(null);

            log.info("Adding To category for VM : {}, dTemplateId : {}, dTemplateName: {}", vmName, dTemplateId, dTemplateName);

            String jsonBody = this.objectMapper.writeValueAsString(virtualMachine);
            Request request = this.apeRequests.putRequests(apiUrl, jsonBody);

            try (Response response = okHttpClient.newCall(request).execute()) {
                if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
                    JsonNode jsonNode = objectMapper.readTree(response.body().string());
                    String taskUuid = jsonNode
                            .get("status")
                            .get("execution_context")
                            .get("task_uuid").asText();

                    return pollAndValidateTask(vmUuid, vmTask, taskUuid);
                } else {
                    throw handleErrorMessage(response, vmTask);
                }
            } catch (Exception e){
                String errorMessage =  handleException(e, vmTask);
                vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                        .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                        .setErrorMessage(errorMessage);
                return vmTask;
            }
        } catch (Exception e) {
            String errorMessage =  handleException(e, vmTask);
            vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                    .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                    .setErrorMessage(errorMessage);
            return vmTask;
        }
    }

    /**
     * Deletes a template VM found by name. An unresolved name counts as success: the Prism status
     * is turned into SUCCEEDED while the not-found error message stays on the task. Request and
     * parse failures throw ApeException.
     */
    @Override
    public VmTask deleteVm(VmTemplateNutanix vmTemplateNutanix, String vmName, Map<String, String> vmParams) {
        String vmUuid = "";
        String dTemplateVmName = vmTemplateNutanix.getName() + "_+_" + vmName;

        VmTask vmTask = VmTask.builder()
                .vmOperation(VmTask.VmOperation.DELETE_VM)
                .name(dTemplateVmName)
                .build();

        try {
            if (!ObjectUtils.isNotEmpty(connectionManager.getConnectionConfig())) {
                throw new ApeException("Prism Central Connection Failed", vmTask);
            }

            log.info("Finding VM {} using Category Name {} and Category Value {}", vmName, vmTemplateNutanix.getId(), vmTemplateNutanix.getName());

            // Cache or category query; empty means Prism has no VM with this name under the
            // template.
            vmUuid = this.getVirtualMachineUuid(vmTemplateNutanix, vmName, 0, vmUuid);

            if (ObjectUtils.isEmpty(vmUuid)) {
                vmTask = createVmErrorTaskResponse(vmTask, dTemplateVmName, PrismObjects.VM.getName());
                vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED);
                log.info("VM {} was not found on Prism Central, so we are marking it as Successfully Deleted",
                        dTemplateVmName);
                return vmTask;
            }

            log.info("Deleting VM {} with VM Uuid {}", dTemplateVmName, vmUuid);

            String apiUrl = String.format(String.format("%s:%s%s%s",
                    connectionManager.getConnectionConfig().getUrl(),
                    V3Api.PRISM_CENTRAL_PORT,
                    "/api/nutanix/v3",
                    String.format("/vms/%s", vmUuid)));

            Request request = this.apeRequests.deleteRequests(apiUrl);

            try (Response response = okHttpClient.newCall(request).execute()) {
                if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
                    JsonNode jsonNode = this.objectMapper.readTree(response.body().string());
                    String taskUuid = jsonNode
                            .get("status")
                            .get("execution_context")
                            .get("task_uuid")
                            .asText();

                    return pollAndValidateTask(vmUuid, vmTask, taskUuid);
                } else {
                    throw handleErrorMessage(response, vmTask);
                }
            } catch (ApeException e) {
                throw new ApeException(e.getMessage(), e);
            }
        } catch (Exception e) {
            // A delete task that finishes FAILED is returned, not thrown; only request and parse
            // failures throw.
            throw new ApeException(e.getMessage(), e);
        }
    }

    /**
     * Synchronous delete by UUID: returns true when the delete task succeeds or Prism answers 404,
     * removing the name from VirtualMachineCache in both cases; any other outcome throws
     * ApeException carrying a DELETE_VM task. When the call goes through a Spring Retry proxy it
     * is repeated up to three attempts one second apart on ApeException.
     */
    @Retryable(value = ApeException.class, maxAttempts = 3, backoff = @Backoff(delay = 1000))
    public Boolean deleteVm(String dtemplateVMName, String vmUuid) {
        VmTask vmTask = VmTask.builder()
                .vmOperation(VmTask.VmOperation.DELETE_VM)
                .name(dtemplateVMName)
                .build();
        try {
            String apiUrl = String.format(String.format("%s:%s%s%s",
                    connectionManager.getConnectionConfig().getUrl(),
                    V3Api.PRISM_CENTRAL_PORT,
                    "/api/nutanix/v3",
                    String.format("/vms/%s", vmUuid)));

            Request request = this.apeRequests.deleteRequests(apiUrl);

            try (Response response = this.okHttpClient.newCall(request).execute()) {
                if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {

                    JsonNode jsonNode = this.objectMapper.readTree(response.body().string());
                    String taskUuid = jsonNode
                            .get("status").get("execution_context").get("task_uuid").asText();

                    // Blocks until the delete task finishes.
                    vmTask = pollAndValidateTask(vmUuid, vmTask, taskUuid);

                    if (vmTask.getTaskStatus().equals(XpeTask.TaskStatus.COMPLETED)
                            && vmTask.getPrismCentralTaskStatus().equals(XpeTask.PrismCentralTaskStatus.SUCCEEDED)) {
                        // Remove the associated VmId from the cache
                        this.virtualMachineCache.removeTemplateVmId(dtemplateVMName);
                        return true;
                    } else {
                        // A finished but FAILED delete is thrown so callers and the retry
                        // annotation see it as a failure.
                        throw new ApeException(response.message(), vmTask);
                    }

                } else if(response.code() == 404) {
                    // A VM that is already gone counts as deleted.
                    this.virtualMachineCache.removeTemplateVmId(dtemplateVMName);
                    log.info("VM which failed to deploy is already deleted : {}", vmUuid);
                    return true;
                } else {
                    throw handleErrorMessage(response, vmTask);
                }
            }

        } catch (Exception e) {
            // Every failure, including the explicit throws above, is rethrown with the cause text
            // and the DELETE_VM task.
            throw new ApeException(LogHelper.getCause(e), vmTask);
        }
    }

    /**
     * Three steps: mount and enable guest tools, wait until the VM reports them installed and
     * enabled, then unmount the ISO. Returns the unmount task on success, a FAILED install task
     * when validation gives up, or the install task as returned when installing failed.
     */
    public VmTask installNGTTask(String vmName, String vmUuid, String dTemplateId, String dTemplateName)
            throws ApeException {

        VmTask installNGTTask = this.installNutanixGuestTools(vmName, vmUuid, dTemplateId, dTemplateName);

        if (installNGTTask.getTaskStatus().equals(XpeTask.TaskStatus.COMPLETED)
                && installNGTTask.getPrismCentralTaskStatus().equals(XpeTask.PrismCentralTaskStatus.SUCCEEDED)) {

            // Blocks for up to about 250 seconds of sleeps while validating.
            if (this.validateNGTInstallation(vmName, vmUuid, dTemplateId, dTemplateName, 0)) {

                VmTask unMountNgtTask = this.unMountNutanixGuestTools(vmName,
                        vmUuid, dTemplateId, dTemplateName);

                return unMountNgtTask;
            } else {

                String errorMessage = String.format("NGT validation failed for VM Name %s with UUID %s, "
                                + "dTemplateId %s, dTemplateName %s",
                        vmName, vmUuid, dTemplateId, dTemplateName);
                log.error(errorMessage);

                installNGTTask.setErrorMessage(errorMessage);
                installNGTTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                        .setTaskStatus(XpeTask.TaskStatus.COMPLETED);
                return installNGTTask;
            }
        }

        return installNGTTask;
    }


    /**
     * Sends one v3 PUT that, for a powered-on VM, enables guest tools with the ISO mounted and
     * replaces the VM's categories with the template pair, then polls its task. A VM that is not
     * ON is sent back as read, with no guest tools or category change.
     */
    public VmTask installNutanixGuestTools(String vmName, String vmUuid, String dTemplateId, String dTemplateName) {
        String dTemplateVmName = dTemplateName +"_+_"+vmName;
        VmTask vmTask = VmTask.builder().vmOperation(VmTask.VmOperation.INSTALL_NGT).name(dTemplateVmName).build();
        try {
            String apiUrl = String.format(String.format("%s:%s%s%s",this.connectionManager.getConnectionConfig().getUrl(), V3Api.PRISM_CENTRAL_PORT, "/api/nutanix/v3", String.format("/vms/%s",vmUuid)));
            // A VM that cannot be read fails below without a request.
            VirtualMachine virtualMachine = getVirtualMachineById(vmUuid, vmTask);
            if (ObjectUtils.isEmpty(virtualMachine.getMetadata())) {
                vmTask.setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                        .setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                        .setErrorMessage(String.format("Failed to find VM with UUID : %s, and Name %s", vmUuid, vmName));
                return vmTask;
            }
            // A missing power_state gives null and the equals call throws, which the outer catch
            // turns into a FAILED task.
            Object vmPowerState = ((Map<String, Object>)virtualMachine.getStatus().getResources()).get("power_state");
            if(vmPowerState.equals("ON")){
                GuestTools.NutanixGuestTools nutanixGuestTools= GuestTools.NutanixGuestTools.builder().state("ENABLED").iso_mount_state("MOUNTED").build();
                GuestTools guestTools = new GuestTools();
                guestTools.setNutanix_guest_tools(nutanixGuestTools);
                ((Map<String, Object>)virtualMachine.getSpec().getResources()).put("guest_tools",guestTools);
                // Categories are replaced, not merged, with the template pair.
                virtualMachine.getMetadata().setCategories(Map.of(dTemplateId, dTemplateName));
                virtualMachine.setStatus(null);
            }
            log.info("Mounting NGT and Adding To category for VM : {}, dTemplateId : {}, dTemplateName: {}",vmName, dTemplateId, dTemplateName);
            String jsonBody = objectMapper.writeValueAsString(virtualMachine);
            Request request = apeRequests.putRequests(apiUrl, jsonBody);
            try (Response response = okHttpClient.newCall(request).execute()) {
                if (!response.isSuccessful() || !ObjectUtils.isNotEmpty(response.body())) {
                    throw handleErrorMessage(response, vmTask);
                }
                JsonNode jsonNode = objectMapper.readTree(response.body().string());
                String taskUuid = jsonNode.get("status").get("execution_context").get("task_uuid").asText();
                // Polls the update task; the returned task decides success.
                return pollAndValidateTask(vmUuid, vmTask, taskUuid);
            } catch (Exception e) {
                String errorMessage = handleException(e, vmTask);
                vmTask
                        .setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                        .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                        .setErrorMessage(errorMessage);
                return vmTask;
            }
        } catch (Exception e) {
            String errorMessage = handleException(e, vmTask);
            vmTask
                    .setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                    .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                    .setErrorMessage(errorMessage);
            return vmTask;
        }
    }

    /**
     * Marks the ISO UNMOUNTED and clears version fields copied from status before the PUT. Unlike
     * the other updates it does not poll a task and reports success as soon as the PUT is
     * accepted.
     */
    public VmTask unMountNutanixGuestTools(String vmName, String vmUuid, String dTemplateId, String dTemplateName) {
        String dTemplateVmName = dTemplateName +"_+_"+vmName;
        VmTask vmTask = VmTask.builder().vmOperation(VmTask.VmOperation.UNMOUNT_NGT).name(dTemplateVmName).build();
        try {
            String apiUrl = String.format(String.format("%s:%s%s%s",this.connectionManager.getConnectionConfig().getUrl(), V3Api.PRISM_CENTRAL_PORT, "/api/nutanix/v3", String.format("/vms/%s",vmUuid)));
            // No metadata check here: an unreadable VM has no status, and the resulting exception
            // becomes a FAILED task.
            VirtualMachine virtualMachine = getVirtualMachineById(vmUuid, vmTask);
            Object vmPowerState = ((Map<String, Object>)virtualMachine.getStatus().getResources()).get("power_state");
            // Updating VM if VM is powered on already
            if(vmPowerState.equals("ON")){
                Map<String, Object> resources = (Map<String, Object>) virtualMachine.getStatus().getResources();
                Map<String, Object> guestToolsMap = (Map<String, Object>) resources.get("guest_tools");
                Map<String, Object> nutanixGuestToolsMap = (Map<String, Object>) guestToolsMap.get("nutanix_guest_tools");
                // Starts from the tool state reported in status so fields such as state carry over
                // into the spec.
                GuestTools.NutanixGuestTools nutanixGuestTools = objectMapper.convertValue(nutanixGuestToolsMap, GuestTools.NutanixGuestTools.class);
                // Unmounting Guest Tools ISO
                nutanixGuestTools.setIso_mount_state("UNMOUNTED");

                // Clearing version fields before unmounting
                nutanixGuestTools.setAvailable_version(null);
                // Both version fields are cleared before the state is written into the spec.
                nutanixGuestTools.setGuest_os_version(null);

                // Setting guest Tools
                GuestTools guestTools = new GuestTools();
                guestTools.setNutanix_guest_tools(nutanixGuestTools);
                ((Map<String, Object>)virtualMachine.getSpec().getResources()).put("guest_tools",guestTools);
                // Categories are again replaced with the single template pair.
                virtualMachine.getMetadata().setCategories(Map.of(dTemplateId, dTemplateName));
                virtualMachine.setStatus(null);
            }
            log.info("UnMounting NGT for VM : {}, VM Uuid : {}, dTemplateId : {}, dTemplateName: {}",vmName, vmUuid, dTemplateId, dTemplateName);
            String jsonBody = objectMapper.writeValueAsString(virtualMachine);
            Request request = apeRequests.putRequests(apiUrl, jsonBody);
            try (Response response = okHttpClient.newCall(request).execute()) {
                if (!response.isSuccessful() || !ObjectUtils.isNotEmpty(response.body())) {
                    throw handleErrorMessage(response, vmTask);
                }
                log.info("Successfully UnMounted NGT for VM : {}, dTemplateId : {}, dTemplateName: {}",vmName, dTemplateId, dTemplateName);
                // Success is reported from the accepted PUT alone.
                vmTask
                        .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                        .setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED);
                return vmTask;
            } catch (Exception e) {
                String errorMessage = handleException(e, vmTask);
                vmTask
                        .setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                        .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                        .setErrorMessage(errorMessage);
                return vmTask;
            }
        } catch (Exception e) {
            String errorMessage = handleException(e, vmTask);
            vmTask
                    .setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                    .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                    .setErrorMessage(errorMessage);
            return vmTask;
        }
    }

    /**
     * Polls the VM's guest tools state with growing waits. Returns true once ngt_state is
     * INSTALLED and state is ENABLED, compared case-insensitively; false when the VM is not ON, a
     * state is missing, any error occurs or retries run out. Starting at 0, checks happen at
     * counts 0, 2, 4, 6 and 8 with sleeps of 10, 30, 50, 70 and 90 seconds after each miss, and
     * the call entered with 10 returns false, about 250 seconds in all.
     */
    public boolean validateNGTInstallation(String vmName, String vmUuid, String dTemplateId, String dTemplateName, int retryCount) {
        String dTemplateVmName = dTemplateName +"_+_"+vmName;
        VmTask vmTask = VmTask.builder().vmOperation(VmTask.VmOperation.INSTALL_NGT).name(dTemplateVmName).build();
        try{
            // Limit test comes first so the call that exceeds the limit does not read the VM.
            if(retryCount > NGT_COUNTER){
                return false;
            }
            log.info("Validating NGT Install for VM : {}, VM UUId : {}, dTemplateId : {}, dTemplateName: {}",vmName, vmUuid, dTemplateId, dTemplateName);
            VirtualMachine virtualMachine = getVirtualMachineById(vmUuid, vmTask);
            Object vmPowerState = ((Map<String, Object>)virtualMachine.getStatus().getResources()).get("power_state");
            // A VM that is not running cannot report installed tools, so validation fails at once.
            if(!vmPowerState.equals("ON")) {
                return false;
            }

            Map<String, Object> resources = (Map<String, Object>) virtualMachine.getStatus().getResources();
            Map<String, Object> guestToolsMap = (Map<String, Object>) resources.get("guest_tools");
            Map<String, Object> nutanixGuestToolsMap = (Map<String, Object>) guestToolsMap.get("nutanix_guest_tools");
            GuestTools.NutanixGuestTools nutanixGuestTools = objectMapper.convertValue(nutanixGuestToolsMap, GuestTools.NutanixGuestTools.class);

            // Missing state values fail at once instead of waiting for them to appear.
            if(!ObjectUtils.isNotEmpty(nutanixGuestTools.getNgt_state()) || !ObjectUtils.isNotEmpty(nutanixGuestTools.getState())){
                return false;
            }

            //Checking if NGT installation is successful on the VM
            if( nutanixGuestTools.getNgt_state().toUpperCase().equals("INSTALLED")
                    && nutanixGuestTools.getState().toUpperCase().equals("ENABLED")
            ){
                log.info("Successfully installed NGT for VM : {}, dTemplateId : {}, dTemplateName: {}",vmName, dTemplateId, dTemplateName);
                return true;
            }else {
                retryCount ++;
                Thread.sleep(retryCount *WAIT_TIME); // Wait longer on each retry before checking again
                // Recurses with retryCount + 1 after the increment above, so each round advances
                // the count by two.
                return validateNGTInstallation(vmName, vmUuid, dTemplateId, dTemplateName, retryCount+1);
            }
        }catch (Exception e){
            log.error("Error while validating NGT installation for VM : {}, dTemplateId : {}, dTemplateName: {}. Error: {}",vmName, dTemplateId, dTemplateName, LogHelper.getCause(e));
            // Interrupted sleeps and read failures both end validation with false.
            return false;
        }
    }

    /**
     * Finds the UUID when none is given, then, only when status power_state is OFF, flips spec
     * power_state to ON, PUTs and polls the task. After a successful power-on it runs the optional
     * guest tools callback, and if that callback's task ends FAILED its task is returned instead.
     * Any other state is reported as already on with SUCCEEDED, no request is sent and the
     * callback does not run.
     */
    @Override
    public VmTask powerOnVm(VmTemplateNutanix vmTemplateNutanix, String vmName, String vmUuid, Callable nutanixGuestToolsFunction){
        String dTemplateVmName = vmTemplateNutanix.getName() +"_+_"+vmName;
        VmTask vmTask = VmTask.builder().vmOperation(VmTask.VmOperation.POWER_ON).taskIterationCounter(1).name(dTemplateVmName).build();
        try {
            // Lookup by category only when the caller has no UUID, as in the plain power-on path.
            if (ObjectUtils.isEmpty(vmUuid)) {
                log.info("Finding VM {} using Category Name {} and Category Value {}",vmName,vmTemplateNutanix.getId(),vmTemplateNutanix.getName());
                vmUuid = getVirtualMachineUuid(vmTemplateNutanix, vmName,0, vmUuid);
                if(ObjectUtils.isEmpty(vmUuid)) {
                    return createVmErrorTaskResponse(vmTask,dTemplateVmName,PrismObjects.VM.getName());
                }
            }
            String apiUrl = String.format(String.format("%s:%s%s%s", this.connectionManager.getConnectionConfig().getUrl(), V3Api.PRISM_CENTRAL_PORT, "/api/nutanix/v3", String.format("/vms/%s", vmUuid)));
            VirtualMachine virtualMachine = getVirtualMachineById(vmUuid, vmTask);
            Object vmPowerState = ((Map<String, Object>)virtualMachine.getStatus().getResources()).get("power_state");
            // replace(key, old, new) changes the spec value only if it is currently OFF, so the
            // update changes power only when spec and status agree.
            if(vmPowerState.equals("OFF")){
                ((Map<String, Object>)virtualMachine.getSpec().getResources()).replace("power_state", "OFF", "ON");
                virtualMachine.setStatus(null);
                log.info("Powering ON VM {} with VM Uuid {}",dTemplateVmName, vmUuid);
                String jsonBody = objectMapper.writeValueAsString(virtualMachine);
                Request request = apeRequests.putRequests(apiUrl, jsonBody);
                try (Response response = okHttpClient.newCall(request).execute()) {
                    if (!response.isSuccessful() || !ObjectUtils.isNotEmpty(response.body())) {
                        throw handleErrorMessage(response, vmTask);
                    }
                    
                    JsonNode jsonNode = objectMapper.readTree(response.body().string());
                    String taskUuid = jsonNode.get("status").get("execution_context").get("task_uuid").asText();
                    // The poll result replaces vmTask, so the success test below reads the final
                    // task.
                    vmTask = this.pollAndValidateTask(vmUuid, vmTask, taskUuid);

                    // Once powered on, run the NGT installation if one was given
                    if(vmTask.getTaskStatus().equals(XpeTask.TaskStatus.COMPLETED) &&
                            vmTask.getPrismCentralTaskStatus().equals(XpeTask.PrismCentralTaskStatus.SUCCEEDED)
                            && ObjectUtils.isNotEmpty(nutanixGuestToolsFunction)
                    ){
                        // A callback that throws lands in the catch below as a FAILED power-on
                        // task; a RUNNING or SUCCEEDED callback result falls through to return the
                        // power-on task.
                        VmTask installNgtTask = (VmTask) nutanixGuestToolsFunction.call();
                        if( installNgtTask.getTaskStatus().equals(XpeTask.TaskStatus.COMPLETED)
                                && installNgtTask.getPrismCentralTaskStatus().equals(XpeTask.PrismCentralTaskStatus.FAILED)) {
                            log.info("NGT Installation failed for VM {} with VM Uuid {}. Returning back from Power ON flow.",dTemplateVmName, vmUuid);
                            return installNgtTask;
                        }
                    }
                    return vmTask;
                } catch (Exception e) {
                    String errorMessage = handleException(e, vmTask);
                    vmTask
                            .setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                            .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                            .setErrorMessage(errorMessage);
                    return vmTask;
                }
            }
            // Reached for any non-null state other than OFF, such as ON; the callback is not run
            // in this case.
            log.info("VM {} with VM Uuid {} is already Powered On",dTemplateVmName, vmUuid);
            vmTask
                    .setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED)
                    .setTaskStatus(XpeTask.TaskStatus.COMPLETED);
            return vmTask;
        } catch (Exception e) {
            String errorMessage = handleException(e, vmTask);
            vmTask
                    .setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                    .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                    .setErrorMessage(errorMessage);
            return vmTask;
        }
    }

    /**
     * Mirror of power-on: only a VM whose status is ON gets a PUT with power_state OFF; any other
     * non-null state is reported already off with SUCCEEDED.
     */
    @Override
    public VmTask powerOffVm(VmTemplateNutanix vmTemplateNutanix, String vmName) {
        String vmUuid = "";
        String dTemplateVmName = vmTemplateNutanix.getName() +"_+_"+vmName;
        VmTask vmTask = VmTask.builder().vmOperation(VmTask.VmOperation.POWER_OFF).taskIterationCounter(1).name(dTemplateVmName).build();
        try{
            log.info("Finding VM {} using Category Name {} and Category Value {}",vmName,vmTemplateNutanix.getId(),vmTemplateNutanix.getName());
            vmUuid = getVirtualMachineUuid(vmTemplateNutanix, vmName,0, vmUuid);
            if(ObjectUtils.isEmpty(vmUuid)) {
                return createVmErrorTaskResponse(vmTask,dTemplateVmName,PrismObjects.VM.getName());
            }
            String apiUrl = String.format(String.format("%s:%s%s%s", this.connectionManager.getConnectionConfig().getUrl(), V3Api.PRISM_CENTRAL_PORT, "/api/nutanix/v3", String.format("/vms/%s", vmUuid)));
            VirtualMachine virtualMachine = getVirtualMachineById(vmUuid, vmTask);
            Object vmPowerState = ((Map<String, Object>)virtualMachine.getStatus().getResources()).get("power_state");
            // A null power_state throws here and becomes a FAILED task.
            if(!vmPowerState.equals("ON")){
                log.info("VM {} with VM Uuid {} is already Powered OFF",vmTemplateNutanix.getName() +"_+_"+vmName, vmUuid);
                vmTask
                        .setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED)
                        .setTaskStatus(XpeTask.TaskStatus.COMPLETED);
                return vmTask;
            }
            ((Map<String, Object>) virtualMachine.getSpec().getResources()).replace("power_state", "ON", "OFF");
            // Status is cleared so the PUT body is built from spec and metadata.
            virtualMachine.setStatus(null);
            log.info("Powering OFF VM {} with VM Uuid {}",vmTemplateNutanix.getName() +"_+_"+vmName, vmUuid);
            String jsonBody = objectMapper.writeValueAsString(virtualMachine);
            Request request = apeRequests.putRequests(apiUrl, jsonBody);
            try (Response response = okHttpClient.newCall(request).execute()) {
                if (!response.isSuccessful() || !ObjectUtils.isNotEmpty(response.body())) {
                    throw handleErrorMessage(response, vmTask);
                }
                JsonNode jsonNode = objectMapper.readTree(response.body().string());
                String taskUuid = jsonNode.get("status").get("execution_context").get("task_uuid").asText();
                log.info("Successfully triggered Power OFF Operation to theVM {} with VM Uuid {} || Task Id : {}",vmTemplateNutanix.getName() +"_+_"+vmName, vmUuid, taskUuid);
                return this.pollAndValidateTask(vmUuid, vmTask, taskUuid);

            } catch (Exception e) {
                String errorMessage = handleException(e, vmTask);
                vmTask
                        .setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                        .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                        .setErrorMessage(errorMessage);
                return vmTask;
            }
        }catch (Exception e) {
            String errorMessage = handleException(e, vmTask);
            vmTask
                    .setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                    .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                    .setErrorMessage(errorMessage);
            return vmTask;
        }
    }

    /**
     * v3 guest_reboot action. Unlike most VM actions here, failures are thrown as ApeException
     * carrying the task rather than returned.
     */
    @Override
    public VmTask rebootVm(VmTemplateNutanix vmTemplateNutanix, String vmName) {
        String vmUuid = "";
        String dTemplateVmName = vmTemplateNutanix.getName() +"_+_"+vmName;
        VmTask vmTask = VmTask.builder().vmOperation(VmTask.VmOperation.REBOOT).name(dTemplateVmName).build();
        try {
            // A missing config throws at once, before any lookup.
            if (!ObjectUtils.isNotEmpty(this.connectionManager.getConnectionConfig())) {
                throw new ApeException("Prism Central Connection Failed", vmTask);
            }
            log.info("Finding VM {} using Category Name {} and Category Value {}",vmName,vmTemplateNutanix.getId(),vmTemplateNutanix.getName());
            vmUuid = getVirtualMachineUuid(vmTemplateNutanix, vmName,0, vmUuid);
            if(ObjectUtils.isEmpty(vmUuid)) {
                return createVmErrorTaskResponse(vmTask,dTemplateVmName,PrismObjects.VM.getName());
            }
            String apiUrl = String.format(String.format("%s:%s%s%s", this.connectionManager.getConnectionConfig().getUrl(), V3Api.PRISM_CENTRAL_PORT, "/api/nutanix/v3", String.format("/vms/%s/guest_reboot", vmUuid)));
            log.info("Rebooting VM {} with VM Uuid {}",dTemplateVmName, vmUuid);
            Request request = apeRequests.postRequests(apiUrl);
            try (Response response = okHttpClient.newCall(request).execute()) {
                if (!response.isSuccessful() || !ObjectUtils.isNotEmpty(response.body())) {
                    throw handleErrorMessage(response, vmTask);
                }
                JsonNode jsonNode = objectMapper.readTree(response.body().string());
                // guest_reboot replies carry task_uuid at the top level.
                String taskUuid = jsonNode.get("task_uuid").asText();
                return this.pollAndValidateTask(vmUuid, vmTask, taskUuid);

            } catch (ApeException e) {
                throw new ApeException(e.getMessage(),e);
            }
        } catch (Exception e) {
            throw new ApeException(e.getMessage(), vmTask);
        }
    }


    /**
     * v4 reboot action sent with the VM's ETag as precondition. The not-found check fails only
     * when both UUID and ETag are empty; failures return a FAILED task.
     */
    public VmTask rebootVmAcpi(VmTemplateNutanix vmTemplateNutanix, String vmName) {
        String vmUuid = "";
        String dTemplateVmName = vmTemplateNutanix.getName() + "_+_" + vmName;
        VmTask vmTask = VmTask.builder().vmOperation(VmTask.VmOperation.REBOOT).taskIterationCounter(1).name(dTemplateVmName).build();
        String etag = "";
        try {
            log.info("Finding VM {} using Category Name {} and Category Value {}", vmName, vmTemplateNutanix.getId(), vmTemplateNutanix.getName());
            vmUuid = getVirtualMachineUuid(vmTemplateNutanix, vmName, 0, vmUuid);
            // Reads the ETag right before the action.
            etag = getVirtualMachineEtagV4Api(vmUuid);
            if (ObjectUtils.isEmpty(vmUuid) && ObjectUtils.isEmpty(etag)) {
                return createVmErrorTaskResponse(vmTask, dTemplateVmName, PrismObjects.VM.getName());
            }
            String apiUrl = String.format(String.format("%s:%s%s%s", connectionManager.getConnectionConfig().getUrl(), V3Api.PRISM_CENTRAL_PORT, "/api/vmm/v4.0", String.format("/ahv/config/vms/%s/$actions/reboot", vmUuid)));
            log.info("Rebooting VM {} with VM Uuid {}", dTemplateVmName, vmUuid);

            // The ETag goes to ApeRequests with an empty body.
            Request request = apeRequests.postRequests(apiUrl, new String(), etag);
            try (Response response = okHttpClient.newCall(request).execute()) {
                if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {

                    JsonNode jsonNode = objectMapper.readTree(response.body().string());
                    // The v4 task id has the form "<prefix>:<uuid>"
                    String taskUuid = jsonNode.get("data").get("extId").asText().split(":")[1];
                    vmTask = pollAndValidateTask("", vmTask, taskUuid);
                    return vmTask;
                } else {
                    throw handleErrorMessage(response, vmTask);
                }
            } catch (Exception e) {
                String errorMessage = handleException(e, vmTask);
                vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                    .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                    .setErrorMessage(errorMessage);
                return vmTask;
            }
        } catch (Exception e) {
            String errorMessage = handleException(e, vmTask);
            vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                .setErrorMessage(errorMessage);
            return vmTask;
        }
    }

    /**
     * v3 guest_shutdown action; errors, including non-2xx replies, return a FAILED task.
     */
    @Override
    public VmTask guestShutDownVm(VmTemplateNutanix vmTemplateNutanix, String vmName) {
        String vmUuid = "";
        String dTemplateVmName = vmTemplateNutanix.getName() + "_+_" + vmName;
        VmTask vmTask = VmTask.builder().vmOperation(VmTask.VmOperation.GUEST_SHUTDOWN).name(dTemplateVmName).build();
        try {
            log.info("Finding VM {} using Category Name {} and Category Value {}", vmName, vmTemplateNutanix.getId(), vmTemplateNutanix.getName());
            vmUuid = getVirtualMachineUuid(vmTemplateNutanix, vmName, 0, vmUuid);
            if (ObjectUtils.isEmpty(vmUuid)) {
                return createVmErrorTaskResponse(vmTask, dTemplateVmName, PrismObjects.VM.getName());
            }
            String apiUrl = String.format(String.format("%s:%s%s%s", connectionManager.getConnectionConfig().getUrl(), V3Api.PRISM_CENTRAL_PORT, "/api/nutanix/v3", String.format("/vms/%s/guest_shutdown", vmUuid)));
            log.info("Initiating Guest Shutdown on VM {} with VM Uuid {}", dTemplateVmName, vmUuid);
            Request request = apeRequests.postRequests(apiUrl);

            try (Response response = okHttpClient.newCall(request).execute()) {
                if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
                    JsonNode jsonNode = objectMapper.readTree(response.body().string());
                    // Top-level task_uuid, as for other v3 VM actions.
                    String taskUuid = jsonNode.get("task_uuid").asText();
                    return pollAndValidateTask(vmUuid, vmTask, taskUuid);

                } else {
                    throw handleErrorMessage(response, vmTask);
                }
            } catch (Exception e) {
                String errorMessage = handleException(e, vmTask);
                vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                    .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                    .setErrorMessage(errorMessage);
                return vmTask;
            }
        } catch (Exception e) {
            String errorMessage = handleException(e, vmTask);
            vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                .setErrorMessage(errorMessage);
            return vmTask;
        }
    }

    /**
     * v4 shutdown with ETag. If the request, its parsing or its polling throws, it falls back to a
     * hard power-off through powerOffVm, which resolves the VM again; a shutdown task that
     * finishes FAILED is returned as is without the fallback.
     */
    public VmTask shutdownVmAcpi(VmTemplateNutanix vmTemplateNutanix, String vmName) {
        String vmUuid = "";
        String dTemplateVmName = vmTemplateNutanix.getName() + "_+_" + vmName;
        VmTask vmTask = VmTask.builder().vmOperation(VmTask.VmOperation.GUEST_SHUTDOWN).taskIterationCounter(1).name(dTemplateVmName).build();
        String etag = "";
        try {
            log.info("Finding VM {} using Category Name {} and Category Value {}", vmName, vmTemplateNutanix.getId(), vmTemplateNutanix.getName());
            vmUuid = getVirtualMachineUuid(vmTemplateNutanix, vmName, 0, vmUuid);
            etag = getVirtualMachineEtagV4Api(vmUuid);
            if (ObjectUtils.isEmpty(vmUuid) && ObjectUtils.isEmpty(etag)) {
                return createVmErrorTaskResponse(vmTask, dTemplateVmName, PrismObjects.VM.getName());
            }
            String apiUrl = String.format(String.format("%s:%s%s%s", connectionManager.getConnectionConfig().getUrl(), V3Api.PRISM_CENTRAL_PORT, "/api/vmm/v4.0", String.format("/ahv/config/vms/%s/$actions/shutdown", vmUuid)));
            log.info("Guest Shutdown VM {} with VM Uuid {}", dTemplateVmName, vmUuid);
            Request request = apeRequests.postRequests(apiUrl, new String(), etag);

            try (Response response = okHttpClient.newCall(request).execute()) {
                if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
                    JsonNode jsonNode = objectMapper.readTree(response.body().string());
                    // Same extId prefix handling as rebootVmAcpi.
                    String taskUuid = jsonNode.get("data").get("extId").asText().split(":")[1];
                    vmTask = pollAndValidateTask("", vmTask, taskUuid);
                    return vmTask;
                } else {
                    throw handleErrorMessage(response, vmTask);
                }
            } catch (Exception e) {
                String errorMessage = handleException(e, vmTask);
                log.warn("ACPI guest shutdown failed for VM {}. Falling back to power off. Reason: {}", dTemplateVmName, errorMessage);
                // The fallback's result replaces the shutdown task entirely.
                return powerOffVm(vmTemplateNutanix, vmName);
            }
        } catch (Exception e) {
            String errorMessage = handleException(e, vmTask);
            vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                .setErrorMessage(errorMessage);
            return vmTask;
        }
    }

    /**
     * v4 reset with ETag, same request shape as rebootVmAcpi; failures return a FAILED task.
     */
    @Override
    public VmTask resetVm(VmTemplateNutanix vmTemplateNutanix, String vmName) {
        String vmUuid = "";
        String dTemplateVmName = vmTemplateNutanix.getName() + "_+_" + vmName;
        VmTask vmTask = VmTask.builder().vmOperation(VmTask.VmOperation.RESET_VM).taskIterationCounter(1).name(dTemplateVmName).build();
        String etag = "";
        try {
            log.info("Finding VM {} using Category Name {} and Category Value {}", vmName, vmTemplateNutanix.getId(), vmTemplateNutanix.getName());
            vmUuid = getVirtualMachineUuid(vmTemplateNutanix, vmName, 0, vmUuid);
            // The ETag read fails with ApeException when the config is missing, which the outer
            // catch turns into a FAILED task.
            etag = getVirtualMachineEtagV4Api(vmUuid);
            if (ObjectUtils.isEmpty(vmUuid) && ObjectUtils.isEmpty(etag)) {
                return createVmErrorTaskResponse(vmTask, dTemplateVmName, PrismObjects.VM.getName());
            }
            String apiUrl = String.format(String.format("%s:%s%s%s", connectionManager.getConnectionConfig().getUrl(), V3Api.PRISM_CENTRAL_PORT, "/api/vmm/v4.0", String.format("/ahv/config/vms/%s/$actions/reset", vmUuid)));
            log.info("Reset VM {} with VM Uuid {}", dTemplateVmName, vmUuid);
            Request request = apeRequests.postRequests(apiUrl, new String(), etag);

            try (Response response = okHttpClient.newCall(request).execute()) {
                if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
                    JsonNode jsonNode = objectMapper.readTree(response.body().string());
                    String taskUuid = jsonNode.get("data").get("extId").asText().split(":")[1];
                    vmTask = pollAndValidateTask("", vmTask, taskUuid);
                    return vmTask;
                } else {
                    throw handleErrorMessage(response, vmTask);
                }
            } catch (Exception e) {
                String errorMessage = handleException(e, vmTask);
                vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                    .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                    .setErrorMessage(errorMessage);
                return vmTask;
            }
        } catch (Exception e) {
            String errorMessage = handleException(e, vmTask);
            vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                .setErrorMessage(errorMessage);
            return vmTask;
        }
    }

    /**
     * Polls every five seconds while the task is in TaskManager's map and not yet finished, then
     * polls once more and returns that result. An unknown UUID is polled once without waiting.
     */
    public Boolean taskPoller(String taskUuid) throws ApeException {
        if (ObjectUtils.isNotEmpty(taskManager.getTaskMap().get(taskUuid))) {
            while (!taskManager.pollTaskStatus(taskUuid)) {
                sleepUninterruptibly(5000L, "task poll");
            }
        }
        return taskManager.pollTaskStatus(taskUuid);
    }

    /**
     * Rounds over all UUIDs: each round counts finished tasks and sleeps five seconds after each
     * unfinished one, repeating until a round finds all finished. Finished tasks are polled again
     * in later rounds. An empty list returns true at once and the method returns true in every
     * other case too.
     */
    public Boolean taskPoller(List<String> taskUuidList) throws ApeException {
        if (taskUuidList.size() == 0) {
            return true;
        }
        int completedTaskCount = 0;
        // Example: three tasks with one still running costs one five-second sleep per round until
        // that task finishes.
        while (completedTaskCount != taskUuidList.size()) {
            completedTaskCount = 0;
            for (String taskUuid : taskUuidList) {
                if (taskUuidList.size() == completedTaskCount) {
                    return true;
                }
                if (taskManager.pollTaskStatus(taskUuid)) {

                    completedTaskCount += 1;
                } else {
                    sleepUninterruptibly(5000L, "task poll");
                }

            }

        }
        return true;
    }

    /**
     * Request failures never throw here: a failing page makes the recursion return an empty list,
     * so the result can be empty even after earlier pages succeeded.
     */
    public Subnets getAllSubnets() {
        log.info("Fetching Subnets from Prism Central");
        List<Subnet> subnetList = getAllSubnetsRecursive(0, new ArrayList<>());
        log.info("Successfully fetched all Subnets from Prism Central with size: {}", subnetList.size());
        Subnets subnets = new Subnets();
        subnets.setEntities(subnetList);
        return subnets;
    }

    /**
     * Pages of 100 by offset; the next offset adds the length Prism reports. Example: 250 subnets
     * with lengths 100, 100 and 50 fetch offsets 0, 100 and 200 and stop because 250 is not below
     * 250.
     */
    private List<Subnet> getAllSubnetsRecursive(int offset, List<Subnet> accumulatedEntities) {
        String apiUrl = String.format(String.format("%s:%s%s%s", connectionManager.getConnectionConfig().getUrl(), V3Api.PRISM_CENTRAL_PORT, "/api/nutanix/v3", "/subnets/list"));
        log.info("Fetching Subnets from Prism Central with offset {}", offset);
        Request request = apeRequests.postRequests(apiUrl, offset, 100, "subnet");
        try (Response response = okHttpClient.newCall(request).execute()) {
            if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
                // Registers the subnet deserializer on the shared mapper before every page.
                objectMapper.registerModule(new SimpleModule().addDeserializer(Subnets.class, new SubnetDeserializer()));
                Subnets subnets = objectMapper.readValue(response.body().string(), Subnets.class);
                log.info("Successfully fetched Subnets from Prism Central for offset {}", offset);
                int totalMatches = subnets.getMetadata().getTotal_matches();
                int nextOffset = offset + subnets.getMetadata().getLength();
                int length = subnets.getMetadata().getLength();
                // A zero-length page ends paging even if total_matches is larger, so a short
                // answer cannot recurse without end.
                if (length == 0) {
                    log.warn("No more subnets returned from Prism Central, stopping recursion to prevent infinite loop.");
                    accumulatedEntities.addAll(subnets.getEntities());
                    return accumulatedEntities;
                }
                if (nextOffset < totalMatches) {
                    log.info("Fetching next set of Subnets from Prism Central with offset {}", nextOffset);
                    accumulatedEntities.addAll(subnets.getEntities());
                    return getAllSubnetsRecursive(nextOffset, accumulatedEntities);
                } else {
                    log.info("All Subnets fetched from Prism Central");
                    accumulatedEntities.addAll(subnets.getEntities());
                    return accumulatedEntities;
                }
            } else {
                String errorMessage = String.format(
                    "Request to fetch subnets was not successful. Response Code: %s, Response Message: %s",
                    response.code(), response.message());
                log.error(errorMessage);
                throw new ApeException(errorMessage);
            }
        } catch (Exception e) {
            log.error("Failed to fetch subnets from Prism Central. Reason: {}", e.getMessage(), e);
            // An error at any depth replaces everything accumulated so far with an empty list.
            return new ArrayList<>();
        }
    }

    /**
     * One v3 clusters list request at offset 0 with length 100; no further pages are requested.
     */
    public Clusters getAllClusters() throws ApeException {
        try {
            if (!ObjectUtils.isNotEmpty(connectionManager.getConnectionConfig())) {
                throw new ApeException("Prism Central Connection Failed");
            }
            log.info("Fetching Clusters from Prism Central");
            String apiUrl = String.format(String.format("%s:%s%s%s", connectionManager.getConnectionConfig().getUrl(), V3Api.PRISM_CENTRAL_PORT, "/api/nutanix/v3", "/clusters/list"));
            Request request = apeRequests.postRequests(apiUrl, 0, 100, "cluster");
            try (Response response = okHttpClient.newCall(request).execute()) {
                if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
                    Clusters clusters = this.objectMapper.readValue(response.body().string(), Clusters.class);

                    log.info("Successfully fetched Clusters from Prism Central");

                    // A plain ObjectMapper is used only to pretty-print entities for trace
                    // logging.
                    ObjectMapper objectMapper = new ObjectMapper();
                    String subnetsJson = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(clusters.getEntities());
                    log.trace("Clusters:\n{}", subnetsJson);
                    return clusters;
                } else {
                    String errorMessage = String.format(
                        "Request to fetch clusters was not successful. Response Code: %s, Response Message: %s",
                        response.code(), response.message());
                    log.error(errorMessage);
                    throw new ApeException(errorMessage);
                }
            } catch (ApeException e) {
                throw new ApeException(e.getMessage(), e);
            }
        } catch (Exception e) {
            // Every failure is rethrown with only the message.
            throw new ApeException(e.getMessage());
        }
    }

    /**
     * One v3 categories list request at offset 0 with ApeRequests' default length.
     */
    public Categories getAllCategories() throws ApeException {
        try {
            if (!ObjectUtils.isNotEmpty(connectionManager.getConnectionConfig())) {
                throw new ApeException("Prism Central Connection Failed");
            }

            String apiUrl = String.format(String.format("%s:%s%s%s", connectionManager.getConnectionConfig().getUrl(), V3Api.PRISM_CENTRAL_PORT, "/api/nutanix/v3", "/categories/list"));
            Request request = apeRequests.postRequests(apiUrl, 0, "category");

            try (Response response = okHttpClient.newCall(request).execute()) {
                if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
                    Categories categories = objectMapper.readValue(response.body().string(), Categories.class);
                    return categories;
                } else {
                    String errorMessage = String.format(
                        "Request to fetch categories was not successful. Response Code: %s, Response Message: %s",
                        response.code(), response.message());
                    throw new ApeException(errorMessage);
                }
            } catch (ApeException e) {
                throw new ApeException(e.getMessage(), e);
            }
        } catch (Exception e) {
            throw new ApeException(e.getMessage());
        }
    }

    /**
     * Returns an empty list when no config is loaded; otherwise pages through v4 templates and
     * enriches them with storage and cluster details, where enrichment failures are only logged.
     */
    public List<Template> getAllTemplatesTask() throws ApeException {
        List<Template> templates = new ArrayList<>();
        try {
            if (!ObjectUtils.isNotEmpty(connectionManager.getConnectionConfig())) {
                return templates;
            }
            int currTemplateCount = 0;
            int totalTemplates = 0;
            int pageNumber = 0;
            int pageLimit = 100;
            if (!ObjectUtils.isNotEmpty(connectionManager.getConnectionConfig())) {
                throw new ApeException("Prism Central Connection Failed");
            }

            log.info("Fetching Templates from Prism Central");
            // Starts with total 0 and page 0; getAllTemplates fills the shared list in place and
            // returns it.
            templates = getAllTemplates(totalTemplates, currTemplateCount, pageNumber, pageLimit, templates);
            log.info("Successfully fetched all Templates from Prism Central with size: {}", templates.size());
            // Mutates the list in place; templates that cannot be enriched stay as fetched.
            populateTemplateStorageDetails(templates);
            return templates;
        } catch (Exception e) {
            log.error("Error while fetching templates from Prism Central: {}", e.getMessage());
            throw new ApeException(e.getMessage());
        }
    }


    /**
     * Recursive pager over v4 templates: appends each page and recurses with pageNumber + 1 while
     * the reported totalAvailableResults exceeds the collected count. An empty page, or one that
     * adds nothing, stops early. Example: 230 templates with a limit of 100 fetch pages 0, 1 and
     * 2.
     */
    public List<Template> getAllTemplates(int totalTemplates, int currTemplateCount, int pageNumber, int pageLimit, List<Template> templates) throws ApeException {
        try {
            log.info("Fetching Templates from Prism Central with Page Number: {}, Page Limit: {}", pageNumber, pageLimit);

            String apiUrl = String.format(String.format("%s:%s%s", connectionManager.getConnectionConfig().getUrl(), V3Api.PRISM_CENTRAL_PORT, "/api/vmm/v4.0/content/templates"));
            // ApeRequests appends the page number and limit as query parameters.
            apiUrl = apiUrl + apeRequests.buildQueryParams(pageNumber, pageLimit);
            Request request = apeRequests.getRequests(apiUrl);

            try (Response response = okHttpClient.newCall(request).execute()) {
                if (!response.isSuccessful() || !ObjectUtils.isNotEmpty(response.body())) {
                    String errorMessage = String.format("Request to fetch templates was not successful. Response Code: %s, Response Message: %s, " + "Response Body: %s", response.code(), response.message(), response.body().toString());
                    log.error(errorMessage);
                    throw new ApeException(errorMessage);
                }

                JsonNode json = objectMapper.readTree(response.body().string());

                if (ObjectUtils.isNotEmpty(json.get("data"))) {
                    List<Template> receivedTemplates = objectMapper.readValue(json.get("data").toString(), new TypeReference<List<Template>>() {
                    });
                    log.trace("Received Templates: {}", receivedTemplates);
                    int beforeAdd = templates.size();
                    templates.addAll(receivedTemplates);
                    int afterAdd = templates.size();

                    // Stops when a page adds nothing, which prevents endless recursion when the
                    // reported total stays above the collected count.
                    if (receivedTemplates.isEmpty() || beforeAdd == afterAdd) {
                        log.warn("No new templates received or added. Breaking pagination to avoid infinite loop. Current size: {}", templates.size());
                        return templates;
                    }
                }

                if (ObjectUtils.isNotEmpty(json.get("metadata"))) {
                    // Without metadata the passed total is kept; the first call passes 0, so a
                    // page without metadata ends paging.
                    totalTemplates = json.get("metadata").get("totalAvailableResults").asInt();
                }

                if (totalTemplates > templates.size()) {
                    log.info("Total Templates fetched: {}, Total Templates Available: {}", templates.size(), totalTemplates);
                    log.info("Calling again with pageNumber: {}, pageLimit: {} to fetch more templates", pageNumber + 1, pageLimit);
                    return getAllTemplates(totalTemplates, currTemplateCount + templates.size(), pageNumber + 1, pageLimit, templates);
                }
            }

            return templates;
        } catch (Exception e) {
            throw new ApeException(e.getMessage());
        }
    }

    /**
     * GET of one v4 template, mapping the data node to Template. Any failure throws ApeException
     * with only the message.
     */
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
                JsonNode json = objectMapper.readTree(response.body().string());

                // A reply without data throws NullPointerException here, rethrown as ApeException.
                template = objectMapper.readValue(json.get("data").toString(), Template.class);
            }

            return template;
        } catch (Exception e) {
            throw new ApeException(e.getMessage());
        }
    }

    /**
     * Cache-aside lookup. Entries expire only through the 1000-entry size limit, so later template
     * edits on Prism are not seen while an entry stays cached.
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
     * Cache-aside lookup for clone parents; only reads with metadata are cached, so a missing VM
     * is read again on the next call.
     */
    private VirtualMachine getParentVirtualMachineForClone(String parentVmUuid, VmTask vmTask) {
        final VirtualMachine cachedParentVm = parentVmCacheByUuid.getIfPresent(parentVmUuid);
        if (ObjectUtils.isNotEmpty(cachedParentVm)) {
            log.info("Parent VM cache hit for Parent VM UUID: {}", parentVmUuid);
            return cachedParentVm;
        }

        log.info("Parent VM cache miss for Parent VM UUID: {}. Fetching from Prism Central.", parentVmUuid);
        final VirtualMachine parentVm = getVirtualMachineById(parentVmUuid, vmTask);
        if (ObjectUtils.isNotEmpty(parentVm) && ObjectUtils.isNotEmpty(parentVm.getMetadata())) {
            parentVmCacheByUuid.put(parentVmUuid, parentVm);
        }
        return parentVm;
    }

    /**
     * Same form that isInternalParentVmName checks: u becomes u_itvm.
     */
    private String getInternalParentVmName(String templateId) {
        return templateId + "_itvm";
    }

    /**
     * Prefers the image id, which is the Prism template UUID for deploys and the parent VM UUID
     * for clones, and falls back to the template's own id; null only for a null template.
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
     * Example: u and c give u::c.
     */
    private String getScopedTemplateKey(String templateId, String clusterScope) {
        return templateId + "::" + clusterScope;
    }

    /**
     * Example: template id t gives hcs_itvm_owner_t.
     */
    private String getInternalParentOwnerCategoryKey(String templateId) {
        return "hcs_itvm_owner_" + templateId;
    }

    /**
     * Prefix match only, so any key starting with the owner prefix counts as an owner tag.
     */
    private boolean isInternalParentOwnerCategoryKey(String categoryKey) {
        return ObjectUtils.isNotEmpty(categoryKey)
                && categoryKey.startsWith("hcs_itvm_owner_");
    }

    /**
     * Example: u and c give internal_parent_vm_uuid:u::c; unregisterTemplateMapping also removes
     * this key from VirtualMachineCache.
     */
    private String getInternalParentVmKey(String templateId, String clusterScope) {
        return "internal_parent_vm_uuid:" + getScopedTemplateKey(templateId, clusterScope);
    }

    /**
     * Asks the category query API whether at least one VM carries key:value, requesting a single
     * group member; a non-2xx reply, an empty result or any exception gives false.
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
                        for (CategoryResult.Result.KindReference kindReference : result.getKind_reference_list()) {
                            // Any reference in a vm result means at least one VM carries the
                            // category.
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
     * Pages through VMs tagged with the scope value for this image UUID and cluster, returning and
     * caching the first whose name is exactly <imageUuid>_itvm. Null means no match or a failed
     * page request; parse and transport errors throw ApeException.
     */
    private String resolveAndCacheInternalParentVmUuid(VmTemplateNutanix sourceTemplate) throws ApeException {
        final String templateId = getPrimaryTemplateUuid(sourceTemplate);
        if (ObjectUtils.isEmpty(sourceTemplate) || ObjectUtils.isEmpty(templateId)) {
            return null;
        }

        final String clusterScope = getClusterScopeFromTemplate(sourceTemplate);
        // Same hash that prepare used to tag the VM, so the query finds VMs tagged for this exact
        // pair.
        final String scopedTemplateKey = getInternalParentScopeCategoryValue(templateId, clusterScope);

        String apiUrl = String.format(
                String.format("%s:%s%s%s", connectionManager.getConnectionConfig().getUrl(),
                        V3Api.PRISM_CENTRAL_PORT, "/api/nutanix/v3",
                        "/category/query"));

        // Offset into category members, raised by one page size per round.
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

                    // An empty result list ends the search with no match.
                    if (ObjectUtils.isEmpty(resultsNode) || !resultsNode.isArray() || resultsNode.isEmpty()) {
                        return null;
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
                            // Counts every VM reference, matching or not, so the short-page test
                            // below reflects the page size rather than the number of matches.
                            vmResultsInPage++;
                            if (!isInternalParentVmName(kindReference.getName(), templateId)) {
                                continue;
                            }

                            // The first name match wins and is cached for later lookups.
                            registerInternalParentVmMapping(templateId, clusterScope, kindReference.getUuid());
                            return kindReference.getUuid();
                        }
                    }

                    // A short page means there are no further pages to query
                    if (vmResultsInPage < Constants.GROUP_MEMBER_COUNT) {
                        return null;
                    }
                    // A full page moves the offset by one page size and queries again.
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
     * Like resolveAndCacheInternalParentVmUuid but collects every name match whose fresh VM read
     * shows both the scope value and the owner key, without caching. A failing page returns what
     * was gathered so far; exceptions throw ApeException.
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

                            // Each name match costs one GET, since the query only matched the
                            // scope value and the owner key must be checked on the VM itself.
                            VirtualMachine vm = getVirtualMachineById(kindReference.getUuid());
                            if (ObjectUtils.isEmpty(vm)
                                    || ObjectUtils.isEmpty(vm.getMetadata())
                                    || ObjectUtils.isEmpty(vm.getMetadata().getCategories())) {
                                continue;
                            }

                            Map<String, String> vmCategories = vm.getMetadata().getCategories();
                            // Both the scope value and the owner key must be present on the same
                            // VM.
                            if (scopedTemplateKey.equals(vmCategories.get("hcs_itvm_scope"))
                                    && vmCategories.containsKey(ownerCategoryKey)) {
                                matchedVmUuids.add(kindReference.getUuid());
                            }
                        }
                    }

                    // Same short-page stop rule as the resolver.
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
     * Queries VMs tagged ownerKey:true and keeps those whose reference name and status name end in
     * _itvm and whose cluster matches the template's scope. Unlike the scope search it does not
     * require the name to start with the image UUID.
     */
    private List<String> getInternalParentVmUuidsByOwner(VmTemplateNutanix sourceTemplate, String ownerCategoryKey)
            throws ApeException {
        if (ObjectUtils.isEmpty(sourceTemplate) || ObjectUtils.isEmpty(ownerCategoryKey)) {
            return Collections.emptyList();
        }

        // Compared later against each VM's cluster UUID.
        final String clusterScope = getClusterScopeFromTemplate(sourceTemplate);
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
                            if (ObjectUtils.isEmpty(kindReference.getName())
                                    || !kindReference.getName().endsWith("_itvm")) {
                                continue;
                            }

                            VirtualMachine vm = getVirtualMachineById(kindReference.getUuid());
                            // Comparison is to the VM's cluster UUID, so it matches only when the
                            // template scope is a cluster reference equal to that UUID, or when
                            // both sides fall back to the default scope.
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
                            // The owner key must appear on the fresh read, not only in the query
                            // result.
                            if (!vmCategories.containsKey(ownerCategoryKey)) {
                                continue;
                            }

                            matchedVmUuids.add(kindReference.getUuid());
                        }
                    }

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

	/**
	 * A cache hit returns without checking that the VM still exists; callers that need it read the
	 * VM and unregister the mapping when it is gone.
	 */
	private String getInternalParentVmUuidFromCacheOrPrism(VmTemplateNutanix sourceTemplate)
			throws ApeException {
		String primaryTemplateUuid = getPrimaryTemplateUuid(sourceTemplate);
		if (ObjectUtils.isEmpty(primaryTemplateUuid)) {
			return null;
		}

		String clusterScope = getClusterScopeFromTemplate(sourceTemplate);
		String key = getInternalParentVmKey(primaryTemplateUuid, clusterScope);

		// Keyed by image UUID and cluster scope, as registerInternalParentVmMapping stores it.
		String internalParentVmUuid = internalParentVmCacheByKey.getIfPresent(key);
		if (ObjectUtils.isNotEmpty(internalParentVmUuid)) {
			return internalParentVmUuid;
		}

		// A miss goes to Prism and caches any match found.
		return resolveAndCacheInternalParentVmUuid(sourceTemplate);
	}

	/**
	 * Builds the template payload used to clone from the correct internal parent VM.
	 *
	 * <p>This method returns a clone-source template only when an internal parent VM mapping
	 * exists for the template UUID + cluster scope. If no mapping is found, it returns null
	 * so the caller can continue with the original source template flow.
	 */
	public VmTemplateNutanix getCloneSourceTemplateForInternalParent(
			VmTemplateNutanix sourceTemplate) {
		String internalParentVmUuid;
		try {
			internalParentVmUuid = getInternalParentVmUuidFromCacheOrPrism(sourceTemplate);
		} catch (ApeException e) {
			// Lookup errors become a null result so the caller continues with the original
			// template.
			log.warn("Failed to resolve internal parent VM mapping for template {}: {}",
					sourceTemplate != null ? sourceTemplate.getId() : null, LogHelper.getCause(e));
			return null;
		}
		if (ObjectUtils.isEmpty(internalParentVmUuid)) {
			return null;
		}
		return buildCloneSourceTemplate(sourceTemplate, internalParentVmUuid);
	}

	/**
	 * Copies only the fields set here; anything else on the source template is left at the new
	 * object's defaults. The image keeps the source's version id next to the new parent UUID.
	 */
	private VmTemplateNutanix buildCloneSourceTemplate(VmTemplateNutanix sourceTemplate,
			String parentVmUuid) {
		VmTemplateNutanix cloneSourceTemplate = new VmTemplateNutanix();
		cloneSourceTemplate.setId(sourceTemplate.getId());
		cloneSourceTemplate.setOrgId(sourceTemplate.getOrgId());
		cloneSourceTemplate.setName(sourceTemplate.getName());
		cloneSourceTemplate.setProvider(sourceTemplate.getProvider());
		cloneSourceTemplate.setContainer(sourceTemplate.getContainer());
		cloneSourceTemplate.setNetwork(sourceTemplate.getNetwork());
		cloneSourceTemplate.setVmSpec(sourceTemplate.getVmSpec());

		ImageConfigNutanix imageConfigNutanix = new ImageConfigNutanix();
		imageConfigNutanix.setId(parentVmUuid);
		// A template without an image gets an image with only the parent UUID.
		if (ObjectUtils.isNotEmpty(sourceTemplate.getImage())) {
			imageConfigNutanix.setVersionId(sourceTemplate.getImage().getVersionId());
		}
		cloneSourceTemplate.setImage(imageConfigNutanix);
		return cloneSourceTemplate;
	}

	/**
	 * Any empty part skips caching instead of storing a key with a missing part.
	 */
	private void registerInternalParentVmMapping(String templateId, String clusterScope,
			String internalParentVmUuid) {
		if (ObjectUtils.isEmpty(templateId) || ObjectUtils.isEmpty(clusterScope)
				|| ObjectUtils.isEmpty(internalParentVmUuid)) {
			return;
		}
		internalParentVmCacheByKey.put(getInternalParentVmKey(templateId, clusterScope),
				internalParentVmUuid);
	}

	/**
	 * Removes the mapping from both caches; VirtualMachineCache is cleared under the same internal
	 * key string.
	 */
	private void unregisterTemplateMapping(String templateId, String clusterScope) {
		if (ObjectUtils.isEmpty(templateId) || ObjectUtils.isEmpty(clusterScope)) {
			return;
		}
		String key = getInternalParentVmKey(templateId, clusterScope);
		internalParentVmCacheByKey.invalidate(key);
		virtualMachineCache.removeTemplateVmId(key);
	}

	/**
	 * Prefers the container's cluster reference, then the container name, then the default scope;
	 * the result is never empty, which the scope hash, lock keys and cache keys rely on.
	 */
	private String getClusterScopeFromTemplate(VmTemplateNutanix vmTemplateNutanix) {
		if (ObjectUtils.isNotEmpty(vmTemplateNutanix)
				&& ObjectUtils.isNotEmpty(vmTemplateNutanix.getContainer())) {
			if (ObjectUtils.isNotEmpty(vmTemplateNutanix.getContainer().getClusterReference())) {
				return vmTemplateNutanix.getContainer().getClusterReference();
			}
			if (ObjectUtils.isNotEmpty(vmTemplateNutanix.getContainer().getName())) {
				return vmTemplateNutanix.getContainer().getName();
			}
		}
		return "__default_cluster__";
	}

	/**
	 * Uses only status.cluster_reference.uuid, falling back to the default scope.
	 */
	private String getClusterScopeFromVm(VirtualMachine virtualMachine) {
		if (ObjectUtils.isEmpty(virtualMachine) || ObjectUtils.isEmpty(virtualMachine.getStatus())) {
			return "__default_cluster__";
		}
		if (ObjectUtils.isNotEmpty(virtualMachine.getStatus().getCluster_reference())
				&& ObjectUtils.isNotEmpty(virtualMachine.getStatus().getCluster_reference().getUuid())) {
			return virtualMachine.getStatus().getCluster_reference().getUuid();
		}
		return "__default_cluster__";
	}

	/**
	 * Single GET of v4 storage containers converted into a generic list response; used by template
	 * enrichment.
	 */
	public ListResponseV4<Storage> getStorageContainers() throws ApeException {
		try {
			if (!ObjectUtils.isNotEmpty(connectionManager.getConnectionConfig())) {
				throw new ApeException("Prism Central Connection Failed");
			}
			String apiUrl = String.format(
					String.format("%s:%s%s%s", connectionManager.getConnectionConfig().getUrl(),
							V3Api.PRISM_CENTRAL_PORT, "/api/clustermgmt/v4.0", "/config/storage-containers"));
			Request request = apeRequests.getRequests(apiUrl);
			try (Response response = okHttpClient.newCall(request).execute()) {
				if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
					JsonNode json = objectMapper.readTree(response.body().string());
					return objectMapper.convertValue(json, new TypeReference<ListResponseV4<Storage>>() {
					});
				} else {
					String errorMessage = String.format(
							"Request to fetch storages was not successful. Response Code: %s, Response Message: %s",
							response.code(), response.message());
					throw new ApeException(errorMessage);
				}
			} catch (ApeException e) {
				throw new ApeException(e.getMessage(), e);
			}
		} catch (Exception e) {
			throw new ApeException(e.getMessage());
		}
	}

	/**
	 * Deploys from a v4 template, powers on, with guest tools install, validation and unmount
	 * unless HCS, then merges the template category into the VM. A failed power-on deletes the VM
	 * and returns the power-on task; a failed category step deletes the VM and returns a FAILED
	 * DEPLOY_VM task with its message.
	 */
	@Override
	public VmTask deployVirtualMachineTask(VmTemplateNutanix vmTemplateNutanix,
										   NutanixVmCustomization nutanixVmCustomization) throws ApeException {
		try {
			if (ObjectUtils.isNotEmpty(connectionManager.getConnectionConfig())) {
				String dTemplateVmName = vmTemplateNutanix.getName() + "_+_" + nutanixVmCustomization.getVmId();
				String vmName = nutanixVmCustomization.getVmId();
				VmTask deployVmTask = deployVm(vmTemplateNutanix, nutanixVmCustomization);
				if (deployVmTask.getTaskStatus().equals(XpeTask.TaskStatus.COMPLETED) &&
						deployVmTask.getPrismCentralTaskStatus().equals(XpeTask.PrismCentralTaskStatus.SUCCEEDED)
				) {
					// Typed Callable; the deploy flow runs the full installNGTTask sequence, while
					// clones only mount and enable the tools.
					Callable<VmTask> ngtCallback = shouldSkipNgtForHcs()
						? null
						: () -> installNGTTask(nutanixVmCustomization.getVmId(), deployVmTask.getId(),
								vmTemplateNutanix.getId(), vmTemplateNutanix.getName());
					// The deploy task's id is the new VM's UUID, used for power-on, category and
					// cache.
					VmTask powerOnTask = powerOnVm(vmTemplateNutanix, vmName, deployVmTask.getId(), ngtCallback);
					// Once deploy, Power ON (and install NGT unless skipped for HCS) completes then Add to category
					if (powerOnTask.getTaskStatus().equals(XpeTask.TaskStatus.COMPLETED) &&
							powerOnTask.getPrismCentralTaskStatus().equals(XpeTask.PrismCentralTaskStatus.SUCCEEDED)) {
						// The merge variant is used for every deploy, HCS or not, so the VM keeps
						// its other categories and loses any scope and owner tags.
						VmTask categoryTask = addVMToCategoryHcs(vmName, deployVmTask.getId(), vmTemplateNutanix.getId(),
								vmTemplateNutanix.getName(), getClusterScopeFromTemplate(vmTemplateNutanix));
						if (categoryTask.getTaskStatus().equals(XpeTask.TaskStatus.COMPLETED) &&
								categoryTask.getPrismCentralTaskStatus().equals(XpeTask.PrismCentralTaskStatus.SUCCEEDED)) {
							if (shouldSkipNgtForHcs()) {
								log.info("Deploy flow completed without NGT installation for VM {} in HCS path",
										dTemplateVmName);
							} else {
								log.info("Deploy flow completed with NGT installation for VM {}", dTemplateVmName);
							}
							virtualMachineCache.setTemplateVmId(dTemplateVmName, deployVmTask.getId());
							return deployVmTask;
						}
						// We reach this only when there has been a failure while adding VM to category
						log.error("Failed to add VM {} to category after deploy/power-on in HCS path. Error: {}",
								dTemplateVmName, categoryTask.getErrorMessage());
						// The VM is deleted before the failure is thrown.
						deleteVm(dTemplateVmName, deployVmTask.getId());
						throw new ApeException(categoryTask.getErrorMessage(), categoryTask);
					} else {
						// We reach this else block only when there has been a power on request failure
						log.error("Deploy VM Failed, so deleting the VM {} with Template Name {}. Error: {}",
								dTemplateVmName, vmTemplateNutanix.getName(), powerOnTask.getErrorMessage());
						// deleteVm can throw; that exception lands in the catch below and replaces
						// the power-on result with a FAILED deploy task.
						deleteVm(dTemplateVmName, deployVmTask.getId());
					}
					return powerOnTask;
				}
				// A failed deploy is returned unchanged.
				return deployVmTask;
			} else {
				return VmTask.builder().taskStatus(XpeTask.TaskStatus.COMPLETED)
						.prismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
						.errorMessage("Prism Central Connection Failed")
						.vmOperation(VmTask.VmOperation.DEPLOY_VM)
						.build();
			}
		} catch (ApeException e) {
			// Every ApeException becomes a new FAILED DEPLOY_VM task carrying only the message.
			return VmTask.builder().taskStatus(XpeTask.TaskStatus.COMPLETED)
					.prismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
					.errorMessage(e.getMessage())
					.vmOperation(VmTask.VmOperation.DEPLOY_VM)
					.build();
		}
	}

	/**
	 * Deploys a VM from the template and adds it to the category, without power-on.
	 */
	public VmTask deployVirtualMachineTaskH8(VmTemplateNutanix vmTemplateNutanix,
				NutanixVmCustomization nutanixVmCustomization) throws ApeException {
		// Returns the task carried by the exception on any failure.
		try {
			if (!ObjectUtils.isNotEmpty(connectionManager.getConnectionConfig())) {
				throw new ApeException("Prism Central Connection Failed");
			}

			String dTemplateVmName = vmTemplateNutanix.getName() + "_+_" + nutanixVmCustomization.getVmId();
			String vmName = nutanixVmCustomization.getVmId();

			VmTask deployVmTask = deployVm(vmTemplateNutanix, nutanixVmCustomization);
			if (!deployVmTask.getTaskStatus().equals(XpeTask.TaskStatus.COMPLETED)
					|| !deployVmTask.getPrismCentralTaskStatus().equals(XpeTask.PrismCentralTaskStatus.SUCCEEDED)) {
				return deployVmTask;
			}

			// Handling the response - For H8 - Once deploy is completed then Add to category
			VmTask categoryTask = addVMToCategory(vmName, deployVmTask.getId(),
					vmTemplateNutanix.getId(), vmTemplateNutanix.getName());
			// Categories are replaced with the template pair only.
			if (!categoryTask.getTaskStatus().equals(XpeTask.TaskStatus.COMPLETED)
					|| !categoryTask.getPrismCentralTaskStatus().equals(XpeTask.PrismCentralTaskStatus.SUCCEEDED)) {
				log.error("Failed to add VM {} with Template Name {} to category. Error: {}",
						dTemplateVmName, vmTemplateNutanix.getName(), categoryTask.getErrorMessage());
				deleteVm(dTemplateVmName, deployVmTask.getId());
				throw new ApeException(categoryTask.getErrorMessage(), categoryTask);
			}

			// Cached under template_+_vm so later lookups skip the category query.
			virtualMachineCache.setTemplateVmId(dTemplateVmName, deployVmTask.getId());
			return deployVmTask;
		} catch (ApeException e) {
			return (VmTask) e.getXpeTask();
		}
	}

	/**
	 * Deploy the template as an internal parent VM and return the raw deploy task result.
	 *
	 * <p>This flow is used only for internal parent VM provisioning and does not apply
	 * NGT installation, power-on, or category assignment.
	 */
	public VmTask deployInternalParentVm(VmTemplateNutanix vmTemplateNutanix,
			NutanixVmCustomization nutanixVmCustomization) throws ApeException {
		try {
			if (ObjectUtils.isNotEmpty(connectionManager.getConnectionConfig())) {
				// The raw deploy task result is returned, so the caller reads the new VM's UUID
				// from its id.
				return deployVm(vmTemplateNutanix, nutanixVmCustomization);
			}
			return VmTask.builder().taskStatus(XpeTask.TaskStatus.COMPLETED)
					.prismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
					.errorMessage("Prism Central Connection Failed")
					.vmOperation(VmTask.VmOperation.DEPLOY_VM)
					.build();
		} catch (ApeException e) {
			return VmTask.builder().taskStatus(XpeTask.TaskStatus.COMPLETED)
					.prismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
					.errorMessage(e.getMessage())
					.vmOperation(VmTask.VmOperation.DEPLOY_VM)
					.build();
		}
	}

	/**
	 * Builds a v4 template deploy request with one VM override keyed "0": name, CPU topology,
	 * memory converted from MiB to bytes, NICs when subnets are given and optional cloud-init,
	 * targeting the template container's cluster and the image's version id; then polls the task.
	 * The template is read first so a missing template fails before the deploy request.
	 */
	public VmTask deployVm(VmTemplateNutanix vmTemplateNutanix,
							NutanixVmCustomization nutanixVmCustomization) throws ApeException {
		String dTemplateVmName = vmTemplateNutanix.getName() + "_+_" + nutanixVmCustomization.getVmId();
		VmTask vmTask = VmTask.builder()
				.vmOperation(VmTask.VmOperation.DEPLOY_VM)
				.taskIterationCounter(1)
				.name(dTemplateVmName)
				.build();

		try {
			log.info("Deploying VM {} using Template ID {} and Template Name {}",
					nutanixVmCustomization.getVmId(), vmTemplateNutanix.getImage().getId(),
					vmTemplateNutanix.getName());
			// The result is discarded; a missing or unreadable template throws here and becomes a
			// FAILED task.
			getTemplateById(vmTemplateNutanix.getImage().getId());
			String vmName = nutanixVmCustomization.getVmId();
			String vmId = nutanixVmCustomization.getVmId();
			V4Customization v4Customization = null;
			new GuestCustomization();

			// Cloud-init is sent only when the customization provides it.
			if (!ObjectUtils.isEmpty(nutanixVmCustomization.getCloudInit())) {
				String customScript = fileProcessor.replaceValuesInFile(vmId, nutanixVmCustomization.getCloudInit().getUser_data());
				String encodedUserData = Base64.getEncoder().encodeToString(customScript.getBytes(StandardCharsets.UTF_8));

				V4Customization.V4CloudInit cloudInit = new V4Customization.V4CloudInit();
				cloudInit.setValue(encodedUserData);

				V4Customization.V4CloudInitConfig cloudInitConfig = new V4Customization.V4CloudInitConfig();
				cloudInitConfig.setCloudInitScript(cloudInit);
				// The VM id is passed as uuid and the name, the same value here, as hostname and
				// name.
				cloudInitConfig.setMetadata(buildCloudInitMetadata(vmId, vmName));

				v4Customization = new V4Customization();
				v4Customization.setConfig(cloudInitConfig);
			}

			// Example: 4096 MiB becomes 4096 × 1024 × 1024 = 4,294,967,296 bytes; the L suffix
			// keeps the product in long arithmetic.
			Resources resources = Resources.builder()
					.name(vmName)
					.numThreadsPerCore(vmTemplateNutanix.getVmSpec().getNumThreadsPerCore())
					.numCoresPerSocket(vmTemplateNutanix.getVmSpec().getNumVcpusPerSocket())
					.numSockets(vmTemplateNutanix.getVmSpec().getNumSockets())
					.memorySizeBytes(vmTemplateNutanix.getVmSpec().getMemorySizeMib() * 1024L * 1024L)
					.build();

			NetworkConfigNutanix network = vmTemplateNutanix.getNetwork();
			// Same rule as clones: a null network or null subnet list keeps the image's network,
			// while an empty list sends no NICs.
			boolean useParentImgNetwork = network == null || network.getSubnets() == null;

			if (useParentImgNetwork) {
				log.debug("Network configuration not provided. using parent image network settings.");
			} else {
				List<NicConfig> nicResourcesList = new ArrayList<>();
				for (SubnetConfigNutanix subnetConfigNutanix : network.getSubnets()) {
					// Every NIC is VIRTIO and connected; unlike the clone path, the subnet's
					// isConnected flag is not read.
					NicConfig.BackingInfo backingInfo = NicConfig.BackingInfo.builder()
							.model("VIRTIO")
							.macAddress(ObjectUtils.isNotEmpty(subnetConfigNutanix.getMacAddress()) ? subnetConfigNutanix.getMacAddress() : null)
							.isConnected(true)
							.build();

					NicConfig.NetworkInfo networkInfo = NicConfig.NetworkInfo.builder()
							.nicType("NORMAL_NIC")
							.subnet(NicConfig.Subnet.builder()
									.extId(subnetConfigNutanix.getUuid())
									.build())
							.vlanMode("ACCESS")
							.build();

					NicConfig nicConfig = NicConfig.builder()
							.backingInfo(backingInfo)
							.networkInfo(networkInfo)
							.build();

					nicResourcesList.add(nicConfig);
				}
				resources.setNics(nicResourcesList);
			}

			if (v4Customization != null && ObjectUtils.isNotEmpty(v4Customization.getConfig())) {
				resources.setGuestCustomization(v4Customization);
			}

			V4TemplateVM virtualMachine = new V4TemplateVM();
			virtualMachine.setNumberOfVms(1);
			// The cluster comes only from the container's cluster reference; a null container
			// throws and fails the task.
			virtualMachine.setClusterReference(vmTemplateNutanix.getContainer().getClusterReference());
			virtualMachine.setVersionId(vmTemplateNutanix.getImage().getVersionId());
			Map<String, Resources> overrideVmConfigMap = new HashMap<>();
			// Key "0" addresses the first and only VM of the deploy, since numberOfVms is 1.
			overrideVmConfigMap.put("0", resources);
			virtualMachine.setOverrideVmConfigMap(overrideVmConfigMap);

			String virtualMachineString = objectMapper.writeValueAsString(virtualMachine);

			String apiUrl = String.format("%s:%s%s%s",
					connectionManager.getConnectionConfig().getUrl(), V3Api.PRISM_CENTRAL_PORT,
					"/api/vmm/v4.0", String.format("/content/templates/%s/$actions/deploy",
							vmTemplateNutanix.getImage().getId()));
			log.debug("virtualMachineString: {}", virtualMachineString);
			Request request = apeRequests.postRequests(apiUrl, virtualMachineString);
			try (Response response = okHttpClient.newCall(request).execute()) {
				if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
					JsonNode jsonNode = objectMapper.readTree(response.body().string());
					// Example: an extId of x:y polls task y.
					String taskUuid = jsonNode.get("data").get("extId").asText().split(":")[1];
					return pollAndValidateTask("", vmTask, taskUuid);
				} else {
					throw handleErrorMessage(response, vmTask);
				}
			} catch (Exception e) {
				// The stored message is the exception's localized message; handleException's
				// formatted text is discarded.
				handleException(e, vmTask);
				vmTask
						.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
						.setTaskStatus(XpeTask.TaskStatus.COMPLETED)
						.setErrorMessage(e.getLocalizedMessage());
				return vmTask;
			}
		} catch (Exception e) {
			handleException(e, vmTask);
			vmTask
					.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
					.setTaskStatus(XpeTask.TaskStatus.COMPLETED)
					.setErrorMessage(e.getLocalizedMessage());
			return vmTask;
		}
	}


    /**
     * Substitutes VM-specific values into the given text and Base64-encodes the result as UTF-8.
     */
    private String buildCloudInitUserData(String vmId, String lcmSpec) {
        String customScript = fileProcessor.replaceValuesInFile(vmId, lcmSpec);
        return Base64.getEncoder().encodeToString(customScript.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Example: vmId v1 and name v1 serialize to a JSON object with keys uuid, hostname and name,
     * then Base64 as UTF-8; HashMap key order is unspecified.
     */
    private String buildCloudInitMetadata(String vmId, String vmName) throws JsonProcessingException {
        Map<String, String> meta = new HashMap<>();
        meta.put("uuid", vmId);
        meta.put("hostname", vmName);
        meta.put("name", vmName);
        String metaJson = objectMapper.writeValueAsString(meta);
        return Base64.getEncoder().encodeToString(metaJson.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Compares the VM's current vTPM flag, where an absent config counts as disabled, with
     * expectedState and sends a PUT only when they differ, then polls the task. A null
     * expectedState fails on unboxing and yields a FAILED task.
     */
    @Override
    public VmTask updateVtpm(VmTemplateNutanix vmTemplateNutanix, String vmName, Boolean expectedState) throws ApeException {
        String vmUuid = "";
        String dTemplateVmName = vmTemplateNutanix.getName() + "_+_" + vmName;
        VmTask vmTask = VmTask.builder()
                .vmOperation(VmTask.VmOperation.UPDATE_VTPM)
                .taskIterationCounter(1)
                .name(dTemplateVmName)
                .build();

        try {
            log.info("Finding VM {} using Category Name {} and Category Value {}", vmName, vmTemplateNutanix.getId(), vmTemplateNutanix.getName());
            vmUuid = getVirtualMachineUuid(vmTemplateNutanix, vmName, 0, vmUuid);
            if (ObjectUtils.isEmpty(vmUuid)) {
                return createVmErrorTaskResponse(vmTask, dTemplateVmName, PrismObjects.VM.getName());
            }

            String apiUrl = String.format(
                    String.format("%s:%s%s%s", connectionManager.getConnectionConfig().getUrl(), V3Api.PRISM_CENTRAL_PORT, "/api/nutanix/v3", String.format("/vms/%s", vmUuid)));

            VirtualMachine virtualMachine = getVirtualMachineById(vmUuid, vmTask);
            VtpmConfig vtpmConfig = null;

            // instanceof also rejects null resources, so only a map is read.
            if (virtualMachine.getStatus() != null && virtualMachine.getStatus().getResources() instanceof Map) {
                Map<String, Object> resources = (Map<String, Object>) virtualMachine.getStatus().getResources(); // Cast to Map
                if (resources != null) {
                    // Deserialize to VtpmConfig object
                    vtpmConfig = objectMapper.convertValue(resources.get("vtpm_config"), VtpmConfig.class);
                }
            }
            // No vtpm_config in status is treated as disabled.
            if (ObjectUtils.isEmpty(vtpmConfig)) {
                vtpmConfig = new VtpmConfig();
                vtpmConfig.setVtpm_enabled(false);
            }
            boolean currentState = vtpmConfig.isVtpm_enabled();
            // Already in the requested state: success without any request.
            if (currentState == expectedState) {
                log.info("VM {} with VM Uuid {} already have vTPM in {} state", dTemplateVmName, vmUuid, currentState ? "enabled" : "disabled");
                vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED).setTaskStatus(XpeTask.TaskStatus.COMPLETED);
                return vmTask;
            }
            vtpmConfig.setVtpm_enabled(expectedState);
            // The version is cleared before the config is written into the spec.
            vtpmConfig.setVersion(null);
            ((Map<String, Object>) virtualMachine.getSpec().getResources()).put("vtpm_config", vtpmConfig);
            virtualMachine.setStatus(null);

            log.info("{} vTPM VM {} with VM Uuid {}", currentState ? "Disabling" : "Enabling", dTemplateVmName, vmUuid);
            String jsonBody = objectMapper.writeValueAsString(virtualMachine);
            Request request = apeRequests.putRequests(apiUrl, jsonBody);

            try (Response response = okHttpClient.newCall(request).execute()) {
                if (!response.isSuccessful() || ObjectUtils.isEmpty(response.body())) {
                    throw handleErrorMessage(response, vmTask);
                }
                JsonNode jsonNode = objectMapper.readTree(response.body().string());
                String taskUuid = jsonNode.get("status").get("execution_context").get("task_uuid").asText();
                vmTask = pollAndValidateTask(vmUuid, vmTask, taskUuid);
            } catch (Exception e) {
                String errorMessage = handleException(e, vmTask);
                vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED).setTaskStatus(XpeTask.TaskStatus.COMPLETED).setErrorMessage(errorMessage);
            }
        } catch (Exception e) {
            String errorMessage = handleException(e, vmTask);
            vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED).setTaskStatus(XpeTask.TaskStatus.COMPLETED).setErrorMessage(errorMessage);
        }

        return vmTask;
    }

    /**
     * Maps each v4 cluster to name, id, build version and first cluster function. A non-2xx reply
     * is only logged and returns an empty response; a missing config throws.
     */
    public ClustersResponse getClusters() throws ApeException {
        ClustersResponse clustersResponse = new ClustersResponse();
        try {
            log.info("Fetching Clusters from Prism Central");
            if (isNotEmpty(connectionManager.getConnectionConfig())) {
                String apiUrl = String.format(String.format("%s:%s%s%s", connectionManager.getConnectionConfig().getUrl(),
                        V3Api.PRISM_CENTRAL_PORT, "/api/clustermgmt/v4.0",
                        "/config/clusters"));
                Request request = apeRequests.getRequests(apiUrl);
                try (Response response = okHttpClient.newCall(request).execute()) {
                    if (response.isSuccessful() && isNotEmpty(response.body())) {
                        log.info("Successfully fetched Clusters from Prism Central");
                        final JsonNode jsonNode = objectMapper.readTree(response.body().string());
                        V4Cluster v4ClusterResponse = objectMapper.readValue(jsonNode.toString(), V4Cluster.class);
                        // A cluster without any cluster function throws on get(0), failing the
                        // whole call.
                        for (V4Cluster.Cluster cluster : v4ClusterResponse.getData()) {
                            clustersResponse.getClusterInfoList().add(ClustersResponse.ClusterInfo.builder()
                                    .clusterName(cluster.getName())
                                    .clusterId(cluster.getExtId())
                                    .prismCentralVersion(cluster.getConfig().getBuildInfo().getVersion())
                                    .clusterType(cluster.getConfig().getClusterFunction().get(0))
                                    .build());
                        }
                        log.trace("Clusters Response: {}", objectMapper.writerWithDefaultPrettyPrinter().
                                writeValueAsString(clustersResponse));
                    } else {
                        log.error("Request was not successful. Response Code: {}, Response Message: {}", response.code(), response.message());
                    }
                } catch (ApeException e) {
                    throw new ApeException(e.getMessage(), e);
                }
            } else {
                throw new ApeException("Couldn't reach Prism Central. Please check credentials");
            }
        } catch (Exception e) {
            throw new ApeException(e.getMessage(), e);
        }
        return clustersResponse;
    }

    /**
     * Maps each v4 host of the cluster to name, type, id and hypervisor full name; non-2xx replies
     * and all other errors throw ApeException with the cause text.
     */
    @Override
    public List<ClustersResponse.ClusterHost> getAllHostByClusterId(String clusterId) throws ApeException {
        List<ClustersResponse.ClusterHost> clusterHosts = new ArrayList<ClustersResponse.ClusterHost>();
        // URL to fetch the host list of the cluster
        try {
            log.info("Fetching all Host from Prism Central for Cluster Id : {}", clusterId);
            String apiUrl = String.format(
                    "%s:%s%s%s",
                    connectionManager.getConnectionConfig().getUrl(),
                    V3Api.PRISM_CENTRAL_PORT,
                    "/api/clustermgmt/v4.0",
                    String.format("/config/clusters/%s/hosts", clusterId));
            // Send request to get host list
            Request request = apeRequests.getRequests(apiUrl);
            try (Response response = okHttpClient.newCall(request).execute()) {
                if (!response.isSuccessful() || ObjectUtils.isEmpty(response.body())) {
                    log.error("Request was not successful. Response Code: {}, Response Message: {}", response.code(), response.message());
                    throw new ApeException(response.message());
                }
                log.info("Successfully fetched Host for cluster {} from Prism Central", clusterId);
                // Parse response to V4Host
                JsonNode jsonNode = objectMapper.readTree(response.body().string());
                V4Host v4HostResponse = objectMapper.readValue(jsonNode.toString(), V4Host.class);
                for (V4Host.Host v4Host : v4HostResponse.getData()) {
                    clusterHosts.add(ClustersResponse.ClusterHost.builder()
                            .hostName(v4Host.getHostName())
                            .hostType(v4Host.getHostType())
                            .hostId(v4Host.getExtId())
                            .hostVersion(v4Host.getHypervisor().getFullName())
                            .build());
                }
                log.trace("Cluster Host Response: {}", objectMapper.writerWithDefaultPrettyPrinter().
                        writeValueAsString(v4HostResponse));
                log.info("Fetched all Host for Cluster {} from Prism Central", clusterId);
            }
        } catch (Exception e) {
            log.error("Failed to retrieve Hosts for cluster {} from Prism Central", clusterId, e);
            throw new ApeException(LogHelper.getCause(e));
        }
        return clusterHosts;
    }

    /**
     * Maps each v4 storage container to name, id and owning cluster; any failure throws
     * ApeException with the cause text.
     */
    @Override
    public StorageConfig getAllStorageContainers() throws ApeException {
        StorageConfig storageConfig = new StorageConfig();
        // URL to fetch the storage container list
        try {
            log.info("Fetching all Storage Containers from Prism Central");
            String apiUrl = String.format(
                    "%s:%s%s%s",
                    connectionManager.getConnectionConfig().getUrl(),
                    V3Api.PRISM_CENTRAL_PORT,
                    "/api/clustermgmt/v4.0",
                    "/config/storage-containers");

            // Send request to get storage container list
            Request request = apeRequests.getRequests(apiUrl);

            try (Response response = okHttpClient.newCall(request).execute()) {

                if (!response.isSuccessful() || ObjectUtils.isEmpty(response.body())) {
                    log.error("Request was not successful. Response Code: {}, Response Message: {}", response.code(), response.message());
                    throw new ApeException(response.message());
                }
                log.info("Successfully fetched Storage Containers from Prism Central");
                final JsonNode jsonNode = objectMapper.readTree(response.body().string());
                V4StorageContainer v4StorageContainerResponse = objectMapper.readValue(jsonNode.toString(), V4StorageContainer.class);
                for (V4StorageContainer.StorageContainer storageContainer : v4StorageContainerResponse.getData()) {
                    storageConfig.getStorageContainers().add(StorageConfig.StorageContainerObject.builder()
                            .name(storageContainer.getName())
                            .id(storageContainer.getContainerExtId())
                            .clusterId(storageContainer.getClusterExtId())
                            .clusterName(storageContainer.getClusterName())
                            .build());
                }

                log.trace("Storage Containers Response: {}",
                        objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(v4StorageContainerResponse));
                log.info("Fetched all Storage Containers from Prism Central");
            }
        } catch (Exception e) {
            log.error("Failed to retrieve all Storage Containers from Prism Central", e);
            throw new ApeException(LogHelper.getCause(e));
        }
        return storageConfig;
    }

    /**
     * Creates a crash-consistent v4 recovery point for one VM and polls the task, then sets the
     * snapshot name on the returned task's snapshot. Failures return a FAILED task.
     */
    @Override
    public VmTask createSnapshot(VmTemplateNutanix vmTemplateNutanix, String vmName, String snapshotName)
            throws ApeException {
        String vmUuid = "";
        String dTemplateVmName = vmTemplateNutanix.getName() + "_+_" + vmName;
        VmTask vmTask = VmTask.builder()
                .vmOperation(VmTask.VmOperation.CREATE_SNAPSHOT)
                .taskIterationCounter(1)
                .name(dTemplateVmName)
                .build();
        try {
            log.info("Finding VM {} using Category Name {} and Category Value {}", vmName, vmTemplateNutanix.getId(),
                    vmTemplateNutanix.getName());
            vmUuid = getVirtualMachineUuid(vmTemplateNutanix, vmName, 0, vmUuid);
            if (ObjectUtils.isEmpty(vmUuid)) {
                return createVmErrorTaskResponse(vmTask, dTemplateVmName, PrismObjects.VM.getName());
            }
            String apiUrl = String.format(
                    String.format("%s:%s%s%s", connectionManager.getConnectionConfig().getUrl(),
                            V3Api.PRISM_CENTRAL_PORT, "/api/dataprotection/v4.0", "/config/recovery-points"));
            // The body names the recovery point and lists this VM as its only member.
            Map<String, Object> requestMap = Map.of(
                    "name", snapshotName,
                    "recoveryPointType", "CRASH_CONSISTENT",
                    "vmRecoveryPoints", Collections.singletonList(Map.of("vmExtId", vmUuid))
            );

            log.info("Creating Snapshot {} for VM {} with VM Uuid {}", snapshotName, vmName, vmUuid);
            String requestMapString = objectMapper.writeValueAsString(requestMap);
            Request request = apeRequests.postRequests(apiUrl, requestMapString);

            try (Response response = okHttpClient.newCall(request).execute()) {
                if (!response.isSuccessful() || ObjectUtils.isEmpty(response.body())) {
                    throw handleErrorMessage(response, vmTask);
                }
                JsonNode jsonNode = objectMapper.readTree(response.body().string());
                // Same extId handling as other v4 tasks.
                String taskUuid = jsonNode.get("data").get("extId").asText().split(":")[1];
                vmTask = pollAndValidateTask("", vmTask, taskUuid);
                // pollAndValidateTask attached an empty snapshot to the task it registered; the
                // name is filled in here.
                vmTask.getSnapshot().setName(snapshotName);
            } catch (Exception e) {
                String errorMessage = handleException(e, vmTask);
                vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED).setTaskStatus(XpeTask.TaskStatus.COMPLETED).setErrorMessage(errorMessage);
            }
        } catch (Exception e) {
            String errorMessage = handleException(e, vmTask);
            vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED).setTaskStatus(XpeTask.TaskStatus.COMPLETED).setErrorMessage(errorMessage);
        }

        return vmTask;
    }

    /**
     * With snapshots found only the snapshots are set and both status fields stay unset; with none
     * the task is SUCCEEDED and COMPLETED. ApeException from the lookup is rethrown with the
     * FAILED task.
     */
    @Override
    public VmTask getAllSnapshotsForVMTask(VmTemplateNutanix vmTemplateNutanix, String vmName) throws ApeException {
        String vmUuid = "";
        String dTemplateVmName = vmTemplateNutanix.getName() + "_+_" + vmName;
        VmTask vmTask = VmTask.builder()
                .vmOperation(VmTask.VmOperation.GET_SNAPSHOT)
                .taskIterationCounter(1)
                .name(dTemplateVmName)
                .build();
        try {
            if (isNotEmpty(connectionManager.getConnectionConfig())) {
                log.info("Finding VM {} using Category Name {} and Category Value {}", vmName, vmTemplateNutanix.getId(), vmTemplateNutanix.getName());
                vmUuid = getVirtualMachineUuid(vmTemplateNutanix, vmName, 0, vmUuid);
                if (ObjectUtils.isEmpty(vmUuid)) {
                    return createVmErrorTaskResponse(vmTask, dTemplateVmName, PrismObjects.VM.getName());
                }
                log.info("Finding Snapshots for VM {} VM-UUID {}", vmName, vmUuid);
                Snapshots snapshots = getAllSnapshotsForVM(vmUuid);
                // Status fields are left unset in this branch.
                if (isNotEmpty(snapshots.getSnapshotList())) {
                    vmTask.setSnapshots(snapshots);
                } else {
                    // ::: NOT found
                    log.info("No Snapshots found for VM {} with VM Uuid {}", dTemplateVmName, vmUuid);
                    vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED).setTaskStatus(XpeTask.TaskStatus.COMPLETED);
                }
            } else {
                vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED).setTaskStatus(XpeTask.TaskStatus.COMPLETED).setErrorMessage("Prism Central Connection Failed");
            }

        } catch (ApeException e) {
            vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED).setTaskStatus(XpeTask.TaskStatus.COMPLETED).setErrorMessage(e.getMessage());
            throw new ApeException(e.getMessage(), vmTask);
        } catch (Exception e) {
            vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED).setTaskStatus(XpeTask.TaskStatus.COMPLETED).setErrorMessage(e.getMessage());
        }

        return vmTask;
    }

    /**
     * Filters recovery points whose name starts with the given text, which is the VM UUID here;
     * getSnapshotBySnapshotByName passes a name prefix instead. Without a config it logs and
     * returns an empty Snapshots.
     */
    public Snapshots getAllSnapshotsForVM(String vmUuid) throws ApeException {
        Snapshots snapshots = Snapshots.builder().build();
        try {
            if (isNotEmpty(connectionManager.getConnectionConfig())) {
                // The argument is inserted into the startswith filter as given.
                String apiUrl = String.format(
                        String.format("%s:%s%s%s", connectionManager.getConnectionConfig().getUrl(),
                                V3Api.PRISM_CENTRAL_PORT, "/api/dataprotection/v4.0",
                                String.format("/config/recovery-points?$filter=startswith(name,'%s')&$select=*", vmUuid)));
                Request request = apeRequests.getRequests(apiUrl);
                try (Response response = okHttpClient.newCall(request).execute()) {
                    if (response.isSuccessful() && isNotEmpty(response.body())) {
                        JsonNode json = objectMapper.readTree(response.body().string());
                        if (isNotEmpty(json.get("data"))) {
                            List<Snapshots.Snapshot> snapshotList = objectMapper.readValue(
                                    json.get("data").toString(),
                                    new TypeReference<List<Snapshots.Snapshot>>() {
                                    }
                            );
                            snapshots.setSnapshotList(snapshotList);
                        }
                    } else {
                        // Body read for the error message only when present.
                        String responseBodyString = "";
                        if (isNotEmpty(response) && isNotEmpty(response.body())) {
                            responseBodyString = response.body().string();
                        }
                        String errorMessage = String.format("Request to fetch Snapshot was not successful. Response Code: %s, Response Message: %s, " + "Response Body: %s", response.code(), response.message(), responseBodyString);
                        log.error(errorMessage);
                        throw new ApeException(errorMessage);
                    }
                } catch (ApeException e) {
                    throw new ApeException(e.getMessage());
                }
            } else {
                log.error("Prism Central Connection Failed");
            }
        } catch (Exception e) {
            throw new ApeException(e.getMessage());
        }
        return snapshots;
    }

    /**
     * Delegates to the prefix search, so every recovery point whose name starts with snapshotName
     * is returned; errors are logged and give an empty result.
     */
    public Snapshots getSnapshotBySnapshotByName(String snapshotName) throws ApeException {
        try {
            if (isNotEmpty(connectionManager.getConnectionConfig())) {
                Snapshots snapshots =  getAllSnapshotsForVM(snapshotName);
                return snapshots;
            } else {
                log.error("Prism Central Connection Failed");
            }
        } catch (ApeException e) {
            log.error("Error while fetching snapshot by snapshot name: {}", e.getMessage());
        }
        return Snapshots.builder().build();
    }

    /**
     * Exact name match among the VM's recovery points; the first match wins, and null is returned
     * when none matches or the lookup fails.
     */
    public Snapshots.Snapshot getAndParseSnapshotByVmUuid(String snapshotName, String vmUuid) throws ApeException {
        try {
            if (isNotEmpty(connectionManager.getConnectionConfig())) {
                Snapshots snapshots =  getAllSnapshotsForVM(vmUuid);
                if(isNotEmpty(snapshots.getSnapshotList())) {
                    for (Snapshots.Snapshot s : snapshots.getSnapshotList()) {
                        if (s.getName().equals(snapshotName)) {
                            return s;
                        }
                    }
                }
            } else {
                log.error("Prism Central Connection Failed");
            }
        } catch (ApeException e) {
            log.error("Error while fetching snapshot by snapshot name: {}", e.getMessage());
        }
        return null;
    }

    /**
     * Reverts, then deletes the recovery point matched by the VM recovery point id that
     * revertRecoveryPoint stored on the task; either step failing throws ApeException carrying the
     * revert task.
     */
    @Override
    public VmTask revertSnapshotTask(VmTemplateNutanix vmTemplateNutanix, String vmName, String snapshotName) throws ApeException {

        if (ObjectUtils.isNotEmpty(connectionManager.getConnectionConfig())) {
            // Failures inside the revert come back as a FAILED task, not an exception.
            VmTask revertSnapshotTask = revertRecoveryPoint(vmTemplateNutanix, vmName, snapshotName);
            if (!revertSnapshotTask.getTaskStatus().equals(XpeTask.TaskStatus.COMPLETED) || !revertSnapshotTask.getPrismCentralTaskStatus().equals(XpeTask.PrismCentralTaskStatus.SUCCEEDED)) {
                throw new ApeException(revertSnapshotTask.getErrorMessage(), revertSnapshotTask);
            } else {
                // Revert Operation succeeded, now delete revert-snapshot
                VmTask deleteRevertRecoveryPointTask = deleteRevertRecoveryPoint(revertSnapshotTask.getId(), vmName, revertSnapshotTask.getSnapshot().getVmRecoveryPoints().get(0).getExtId(), revertSnapshotTask.getName());
                // A failed cleanup is reported with the revert task and its error text.
                if (!deleteRevertRecoveryPointTask.getTaskStatus().equals(XpeTask.TaskStatus.COMPLETED) || !deleteRevertRecoveryPointTask.getPrismCentralTaskStatus().equals(XpeTask.PrismCentralTaskStatus.SUCCEEDED)) {
                    throw new ApeException(revertSnapshotTask.getErrorMessage(), revertSnapshotTask);
                }
            }
            return revertSnapshotTask;
        }
        return VmTask.builder()
                .taskStatus(XpeTask.TaskStatus.COMPLETED)
                .prismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                .errorMessage("Prism Central Connection Failed")
                .vmOperation(VmTask.VmOperation.REVERT_SNAPSHOT).build();
    }

    /**
     * Searches recovery points named with the Revert-Recoverypoint prefix for one whose first VM
     * recovery point id equals the given id, then deletes it. When several match the last one
     * wins; with no match snapshotId is still empty when deleteRecoveryPoint is called.
     */
    @Override
    public VmTask deleteRevertRecoveryPoint(String vmUuid, String vmName, String revertRecoveryPointId, String dtemplateVMName) throws ApeException {
        String snapshotId = "";
        VmTask vmTask = VmTask.builder()
                .vmOperation(VmTask.VmOperation.DELETE_SNAPSHOT)
                .taskIterationCounter(1)
                .name(dtemplateVMName)
                .build();

        try {
            if (ObjectUtils.isNotEmpty(connectionManager.getConnectionConfig())) {
                log.info("Finding Revert-Recoverypoint for VM {} with VM Uuid {}", vmName, vmUuid);
                Snapshots snapshots = getSnapshotBySnapshotByName("Revert-Recoverypoint");
                for (Snapshots.Snapshot snapshot : snapshots.getSnapshotList()) {
                    // Compares against the first VM recovery point of each entry.
                    if (snapshot.getVmRecoveryPoints().get(0).getExtId().equals(revertRecoveryPointId)) {
                        snapshotId = snapshot.getExtId();
                        log.info("Found Revert-Recoverypoint for VM {} with VM Uuid {}", vmName, vmUuid);
                    }
                }
                log.info("Deleting Revert-Recoverypoint for VM {} with VM Uuid {}", vmName, vmUuid);
                vmTask = deleteRecoveryPoint(snapshotId, vmTask, vmName, vmUuid);
                log.info("Deleted Revert-Recoverypoint for VM {} with VM Uuid {}", vmName, vmUuid);
            }
        } catch (Exception e) {
            // Any failure in search or delete becomes a FAILED task with the localized message.
            vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                    .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                    .setErrorMessage(e.getLocalizedMessage());
        }
        return vmTask;
    }

    /**
     * DELETE of one v4 recovery point; polls the task and returns it. Failures set FAILED,
     * preferring any message already on the task. Spring Retry repeats the call up to three
     * attempts when invoked through its proxy and ApeException escapes.
     */
    @Override
    @Retryable(value = ApeException.class, maxAttempts = 3, backoff = @Backoff(delay = 1000))
    public VmTask deleteRecoveryPoint(String snapshotId, VmTask vmTask, String vmName, String vmUuid) throws ApeException {
        try {
            log.info("Deleting Recovery Point with ID {} for VM {} with VM Uuid {}", snapshotId, vmName, vmUuid);
            String apiUrl = String.format(String.format("%s:%s%s%s",
                    connectionManager.getConnectionConfig().getUrl(),
                    V3Api.PRISM_CENTRAL_PORT,
                    "/api/dataprotection/v4.0",
                    String.format("/config/recovery-points/%s", snapshotId)));
            Request request = apeRequests.deleteRequests(apiUrl);
            try (Response response = okHttpClient.newCall(request).execute()) {

                if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
                    JsonNode jsonNode = objectMapper.readTree(response.body().string());
                    // Same extId handling as other v4 tasks.
                    String taskUuid = jsonNode.get("data").get("extId").asText().split(":")[1];
                    vmTask = pollAndValidateTask(vmUuid, vmTask, taskUuid);
                } else {
                    throw handleErrorMessage(response, vmTask);
                }
                return vmTask;
            } catch (ApeException e) {
                // Prefers a message already stored on the task, such as the one from
                // handleErrorMessage.
                String errorMessage = resolveVmTaskErrorMessage(e, vmTask);

                vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                        .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                        .setErrorMessage(errorMessage);

            }
        } catch (Exception e) {
            String errorMessage = resolveVmTaskErrorMessage(e, vmTask);

            vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                    .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                    .setErrorMessage(errorMessage);
        }
        return vmTask;
    }

    /**
     * Reverts a VM to a named recovery point through the v4 revert action with ETag. After
     * polling, the snapshot extId reported on the task is stored as the task's single VM recovery
     * point, which revertSnapshotTask then matches against Revert-Recoverypoint entries. Failures
     * return a FAILED task.
     */
    @Override
    public VmTask revertRecoveryPoint(VmTemplateNutanix vmTemplateNutanix, String vmName, String snapshotName) throws ApeException {
        String vmUuid = "";
        String dtemplateVMName = vmTemplateNutanix.getName() + "_+_" + vmName;
        VmTask vmTask = VmTask.builder()
                .vmOperation(VmTask.VmOperation.REVERT_SNAPSHOT)
                .taskIterationCounter(1)
                .name(dtemplateVMName)
                .build();
        try {
            log.info("Finding VM {} using Category Name {} and Category Value {}", vmName, vmTemplateNutanix.getId(), vmTemplateNutanix.getName());
            // Get Template VM with categoryName and categoryValue
            vmUuid = getVirtualMachineUuid(vmTemplateNutanix, vmName, 0, vmUuid);

            // Read before the not-found check; both UUID and ETag must be empty to fail here.
            String etag = getVirtualMachineEtagV4Api(vmUuid);

            if (ObjectUtils.isEmpty(vmUuid) && ObjectUtils.isEmpty(etag)) {
                return createVmErrorTaskResponse(vmTask, dtemplateVMName, PrismObjects.VM.getName());
            }

            log.info("Finding Recovery Point with {} for VM {} with Vm Uuid {}", snapshotName, dtemplateVMName, vmUuid);
            // check if snapshot available for given template name
            Snapshots.Snapshot snapshot = getAndParseSnapshotByVmUuid(snapshotName, vmUuid);

            // A missing recovery point fails with a not-found message naming the snapshot.
            if (ObjectUtils.isEmpty(snapshot)) {
                return createVmErrorTaskResponse(vmTask, snapshotName, PrismObjects.RECOVERY_POINT.getName());
            }
            log.info("Found Recovery Point with {} for VM {} with Vm Uuid {}", snapshotName, dtemplateVMName, vmUuid);

            // Revert Snapshot Operation
            log.info("Reverting to Recovery Point with {} for VM {} with Vm Uuid {}", snapshotName, dtemplateVMName, vmUuid);
            String apiUrl = String.format(String.format("%s:%s%s%s",
                    connectionManager.getConnectionConfig().getUrl(),
                    V3Api.PRISM_CENTRAL_PORT,
                    "/api/vmm/v4.0",
                    String.format("/ahv/config/vms/%s/$actions/revert", vmUuid)));
            // Only the first VM recovery point of the snapshot is used.
            Map<String, String> requestMap = Map.of("vmRecoveryPointExtId", snapshot.getVmRecoveryPoints().get(0).getExtId());
            String requestMapString = objectMapper.writeValueAsString(requestMap);
            // Sent with the ETag as precondition.
            Request request = apeRequests.postRequests(apiUrl, requestMapString, etag);
            try (Response response = okHttpClient.newCall(request).execute()) {
                if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
                    JsonNode jsonNode = objectMapper.readTree(response.body().string());
                    String taskUuid = jsonNode.get("data").get("extId").asText().split(":")[1];
                    vmTask = pollAndValidateTask(vmUuid, vmTask, taskUuid);
                    // Uses the snapshot object that pollAndValidateTask attached to the task.
                    VmRecoveryPoints.VmRecoveryPoint vmRecoveryPoints = VmRecoveryPoints.VmRecoveryPoint.builder()
                            .extId(vmTask.getSnapshot().getExtId())
                            .build();
                    List<VmRecoveryPoints.VmRecoveryPoint> recoveryPointsList = new ArrayList<>();
                    recoveryPointsList.add(vmRecoveryPoints);
                    vmTask.getSnapshot().setVmRecoveryPoints(recoveryPointsList);
                } else {
                    throw handleErrorMessage(response, vmTask);
                }
                log.info("Successfully reverted to Recovery Point with {} for VM {} with Vm Uuid {}", snapshotName, dtemplateVMName, vmUuid);

                return vmTask;
            } catch (Exception e) {
                String errorMessage = handleException(e, vmTask);
                vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                        .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                        .setErrorMessage(errorMessage);
            }

        } catch (Exception e) {
            String errorMessage = handleException(e, vmTask);
            vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                    .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                    .setErrorMessage(errorMessage);
        }
        return vmTask;

    }

    /**
     * Deletes every recovery point of the VM one by one, counting failures; the same task object
     * is reused, with its error message cleared before each delete. Example: three points where
     * only the second fails leaves failedCount 1 and, since the third cleared the message, an
     * error of " Failed to delete 1 snapshots for VM ...".
     */
    @Override
    public VmTask deleteSnapshotTask(VmTemplateNutanix vmTemplateNutanix, String vmName) throws ApeException {
        String vmUuid = "";
        String dTemplateVmName = vmTemplateNutanix.getName() + "_+_" + vmName;
        VmTask vmTask = VmTask.builder()
                .vmOperation(VmTask.VmOperation.DELETE_SNAPSHOT)
                .taskIterationCounter(1)
                .name(dTemplateVmName)
                .build();
        // Counts only deletes that ended with an error message or a FAILED status.
        int failedCount = 0;

        try {
            if (ObjectUtils.isNotEmpty(connectionManager.getConnectionConfig())) {
                log.info("Finding VM {} using Category Name {} and Category Value {}", vmName, vmTemplateNutanix.getId(), vmTemplateNutanix.getName());

                // Get Template VM uuid using categoryId and categoryValue
                vmUuid = getVirtualMachineUuid(vmTemplateNutanix, vmName, 0, vmUuid);

                if (ObjectUtils.isEmpty(vmUuid)) {
                    return createVmErrorTaskResponse(vmTask, dTemplateVmName, PrismObjects.VM.getName());
                }

                // Get Snapshots for VM
                log.info("Finding Snapshots for VM {} VM-UUID {}", vmName, vmUuid);

                Snapshots snapshots = getAllSnapshotsForVM(vmUuid);
                if (ObjectUtils.isNotEmpty(snapshots.getSnapshotList())) {
                    log.info("Found {} Snapshots for VM {} VM-UUID {}", snapshots.getSnapshotList().size(), vmName, vmUuid);
                    for (Snapshots.Snapshot snapshot : snapshots.getSnapshotList()) {
                        log.info("Deleting Snapshot {} for VM {} with VM Uuid {}", snapshot.getName(), vmName, vmUuid);
                        // Delete Snapshots
                        vmTask.setErrorMessage(null);
                        // The returned task replaces vmTask, so each delete sees the previous
                        // result object.
                        vmTask = deleteRecoveryPoint(snapshot.getExtId(), vmTask, vmName, vmUuid);
                        // Either an error message or a FAILED status counts as a failed delete.
                        if (vmTask.getErrorMessage() != null || vmTask.getPrismCentralTaskStatus().equals(XpeTask.PrismCentralTaskStatus.FAILED)) {
                            log.error("Failed to delete Snapshot {} for VM {} with VM Uuid {}", snapshot.getName(), vmName, vmUuid);
                            failedCount++;

                        } else {
                            log.info("Deleted Snapshot {} for VM {} with VM Uuid {}", snapshot.getName(), vmName, vmUuid);
                        }
                    }
                }
                // With no snapshots the count stays 0 and the task is marked SUCCEEDED.
                if (failedCount > 0) {
                    String errorMessage = "";
                    if (ObjectUtils.isNotEmpty(vmTask.getErrorMessage())) {
                        errorMessage = vmTask.getErrorMessage();
                    }
                    vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                            .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                            .setErrorMessage(errorMessage + " Failed to delete " + failedCount + " snapshots for VM " + vmName + " with VM Uuid " + vmUuid);
                    log.info("{} Snapshots failed to delete for VM {} VM-UUID {}", failedCount, vmName, vmUuid);

                } else {
                    log.info("Deleted All Snapshots for VM {} VM-UUID {}", vmName, vmUuid);
                    vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED)
                            .setTaskStatus(XpeTask.TaskStatus.COMPLETED);
                }
            } else {
                vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                        .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                        .setErrorMessage("Prism Central Connection Failed");
            }
        } catch (ApeException e) {
            String errorMessage = resolveVmTaskErrorMessage(e, vmTask);
            vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                    .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                    .setErrorMessage(errorMessage);
            // A lookup failure is rethrown with the FAILED task.
            throw new ApeException(errorMessage, vmTask);

        } catch (Exception e) {
            String errorMessage = resolveVmTaskErrorMessage(e, vmTask);
            vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                    .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                    .setErrorMessage(errorMessage);
        }
        return vmTask;
    }

    /**
     * PC health is HEALTHY only when checkConnection returns an empty message. The result also
     * sets the config's validCred flag, so a health check changes state that other calls see.
     */
    public XPEHealth getXPEHealth(String providerId) {
        log.trace("getHealth({}) invoked", providerId);
        XPEHealth xpeHealth = new XPEHealth();
        PCHealth pcHealth = new PCHealth();
        xpeHealth.status = SystemHealth.HealthStatus.HEALTHY;
        try {
            String errorMessage = connectionTask.checkConnection(connectionManager.getConnectionConfig());
            if (ObjectUtils.isNotEmpty(errorMessage)) {
                // Maps the failure text to an error code and a description for the health
                // response.
                String errorCode = XpeErrorHandler.classifyHttpFailureMessage(errorMessage);
                pcHealth.status = SystemHealth.HealthStatus.UNHEALTHY;
                pcHealth.healthDescription = XpeErrorHandler.describe(errorCode);
                log.warn("PC health check failed for provider {} [errorCode={}]: {}", providerId, errorCode, errorMessage);
            } else {
                pcHealth.status = SystemHealth.HealthStatus.HEALTHY;
            }
        } catch (Exception exp) {
            String errorCode = XpeErrorHandler.determineErrorCode(exp);
            pcHealth.status = SystemHealth.HealthStatus.UNHEALTHY;
            pcHealth.healthDescription = XpeErrorHandler.describe(errorCode);
            log.error("Failed to get PC Health for provider {} [errorCode={}]", providerId, errorCode, exp);
        }
        xpeHealth.pcHealth = pcHealth;

        // The overall status follows the PC status.
        if (pcHealth.status.equals(SystemHealth.HealthStatus.HEALTHY)) {
            xpeHealth.status = SystemHealth.HealthStatus.HEALTHY;
            connectionManager.getConnectionConfig().setValidCred(true);
        } else {
            xpeHealth.status = SystemHealth.HealthStatus.UNHEALTHY;
            connectionManager.getConnectionConfig().setValidCred(false);

        }
        return xpeHealth;
    }

    /*
 * <p>
 * This class represents the default implementation of the APE API service
 * methods.
 * </p>
 */

	public String getVirtualMachineUuid(VmTemplateNutanix vmTemplateNutanix, String vmName,
										Integer valuesOffset, String prismVmUuid)
	{
		// Returns the cached UUID for template_+_vm when present. Otherwise queries VMs tagged
		// with the template's id:name one page at a time; every VM on a page is cached under
		// template_+_itsName while the wanted name is still missing, and once the wanted name is
		// in the cache the next reference returns it. A non-empty page without that return
		// recurses to the next offset, where a wanted VM cached as the page's last reference is
		// found at the top check.
		try
		{
			String templateVmName = vmTemplateNutanix.getName() + "_+_" + vmName;

			// Cache hits skip the category query entirely.
			if(virtualMachineCache.containsTemplateVmId(templateVmName))
			{
				log.info("Found the VM {} in cache : VM Uuid {}", templateVmName, virtualMachineCache.getTemplateVmId(templateVmName));

				return virtualMachineCache.getTemplateVmId(templateVmName);
			}

			String apiUrl = String.format(String.format("%s:%s%s%s",
					connectionManager.getConnectionConfig().getUrl(),
					V3Api.PRISM_CENTRAL_PORT,
					"/api/nutanix/v3",
					"/category/query"));
			// Any VM carrying the template id key with the template name value matches.
			CategoryQuery.CategoryFilter categoryFilter = CategoryQuery.CategoryFilter.builder()
					.type("CATEGORIES_MATCH_ANY")
					.params(Map.of(vmTemplateNutanix.getId(),
							List.of(vmTemplateNutanix.getName())))
					.build();

			CategoryQuery categoryQuery = CategoryQuery.builder()
					.usage_type("APPLIED_TO")
					.group_member_count(Constants.GROUP_MEMBER_COUNT)
					.group_member_offset(valuesOffset)
					.category_filter(categoryFilter)
					.build();

			String categoryPayload = objectMapper.writeValueAsString(categoryQuery);

			log.info("Fetching VMs based on Category Id {} and Category Name {} with Offset {}", vmTemplateNutanix.getId(), vmTemplateNutanix.getName(), String.valueOf(valuesOffset));

			Request request = apeRequests.postRequests(apiUrl, categoryPayload);

			try (Response response = okHttpClient.newCall(request).execute())
			{
				if (!(response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())))
				{
					String errorMessage = String.format("Request to fetch template was not successful. Response Code: %s, Response Message: %s, Response Body: %s",
							response.code(), response.message(), response.body() != null ?
									response.body().string() : "null");

					log.error(errorMessage);

					// A failed request returns the passed-in value, which callers pass as empty.
					return prismVmUuid;
				}

				JsonNode json = objectMapper.readTree(response.body().string());

				List<CategoryResult.Result> categoryResult = new ArrayList<>();

				// A reply without results throws NullPointerException; an empty results array
				// gives get(0) null and ends the search.
				if (ObjectUtils.isNotEmpty(json.get("results").get(0))) {

					json.get("results").forEach((jsonNode -> {
						CategoryResult.Result tempResult = null;
						try {
							tempResult = objectMapper.readValue(jsonNode.toString(), new TypeReference<CategoryResult.Result>(){});
						} catch (JsonProcessingException e1) {
							throw new RuntimeException(e1);
						}
						categoryResult.add(tempResult);
					}));
				}

				if (ObjectUtils.isNotEmpty(categoryResult)) {
					for (CategoryResult.Result result : categoryResult) {
						if (result.getKind().equals("vm")) {
							for (CategoryResult.Result.KindReference kindReference : result.getKind_reference_list()) {
								// The check is on the wanted name, not the current reference, so
								// caching continues for each reference until the wanted one has
								// been cached.
								if(!virtualMachineCache.containsTemplateVmId(templateVmName))
								{
									virtualMachineCache.setTemplateVmId(vmTemplateNutanix.getName() + "_+_" + kindReference.getName(),
											kindReference.getUuid());
								}
								else
								{
									prismVmUuid =  virtualMachineCache.getTemplateVmId(templateVmName);
									return prismVmUuid;
								}
							}
						}
					}

					// Not found on this page yet: query the next page of category members
					prismVmUuid = getVirtualMachineUuid(vmTemplateNutanix, vmName,
							valuesOffset + Constants.GROUP_MEMBER_COUNT, prismVmUuid);
				}
			}
		} catch (Exception e) {
			throw new ApeException(LogHelper.getCause(e), e);
		}

		return prismVmUuid;
	}

	/**
	 * Builds the not-found message from entity type and name and marks the task FAILED and
	 * COMPLETED; callers change the status when absence counts as success.
	 */
	public VmTask createVmErrorTaskResponse(VmTask vmTask, String entityName, String entity) {
		String errorMessage = String.format("Could not find %s %s on Prism Central", entity, entityName);
		log.error("ERROR : {}", errorMessage);
		vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED).setTaskStatus(XpeTask.TaskStatus.COMPLETED)
				.setErrorMessage(errorMessage);
		return vmTask;
	}

	/**
	 * Registers vmTask under the Prism task UUID as RUNNING with vmUuid as id and an empty
	 * snapshot, blocks in taskPoller until TaskManager reports it done, returns the task stored in
	 * the map and removes it. Callers must use the returned task, since the final statuses are
	 * read from it.
	 */
	public VmTask pollAndValidateTask(String vmUuid, VmTask vmTask, String taskUuid) {
		vmTask.setId(vmUuid).setSnapshot(Snapshots.Snapshot.builder().build())
				.setTaskStatus(XpeTask.TaskStatus.RUNNING).setTaskUuid(taskUuid);

		log.info("Successfully started {} for VM {} with VM Uuid {} || Task Id {}", vmTask.getVmOperation(), vmTask.getName(), vmUuid, taskUuid);

		// Must come before polling; taskPoller waits only for UUIDs present in the task map.
		taskManager.updateTask(taskUuid, vmTask);

		taskPoller(taskUuid);

		// The stored task may differ from vmTask; its statuses decide the log lines below.
		VmTask returnedVmTask = (VmTask) taskManager.getTaskMap().get(taskUuid);

		if(returnedVmTask.getTaskStatus().equals(XpeTask.TaskStatus.COMPLETED) && returnedVmTask.getPrismCentralTaskStatus().equals(XpeTask.PrismCentralTaskStatus.SUCCEEDED))
		{
			log.info("Successfully completed {} for VM {} with VM Uuid {}", returnedVmTask.getVmOperation(), returnedVmTask.getName(), returnedVmTask.getId());
		}
		else if(returnedVmTask.getTaskStatus().equals(XpeTask.TaskStatus.COMPLETED) && returnedVmTask.getPrismCentralTaskStatus().equals(XpeTask.PrismCentralTaskStatus.FAILED))
		{
			log.error("Failed to complete {} for VM {} with VM Uuid {} || ERROR : {}", returnedVmTask.getVmOperation(), returnedVmTask.getName(), returnedVmTask.getId(), vmTask.getErrorMessage());

			vmTask.setErrorMessage(vmTask.getErrorMessage());
		}

		log.info("Removing VM Task : {}", vmTask.getTaskUuid());

		// Removal happens after the read, so the returned object stays usable while the map no
		// longer tracks it.
		taskManager.removeTask(vmTask.getTaskUuid());

		return returnedVmTask;
	}

	/**
	 * Reads the body once; when OkHttp's status message is empty, as with HTTP/2 replies, a
	 * message is derived from the body's data.error array.
	 */
	private String buildAndLogError(String id, String operationType, Response response)
			throws IOException {
		String body       = response.body() != null ? response.body().string() : "null";
		String responseMessage = ObjectUtils.isNotEmpty(response.message()) ? response.message()
				: buildResponseMessage(response.code(), body);
		String errorMessage = String.format("%s Request was not successful for Task Id %s. Response Code: %s, Response Message: %s, Response Body: %s",
				operationType, id, response.code(), responseMessage, body);
		log.error(errorMessage);
		return errorMessage;
	}

	private String buildResponseMessage(int responseCode, String body) {
		String errorMessage = extractErrorMessageFromBody(body);
		if (ObjectUtils.isNotEmpty(errorMessage)) {
			return String.format("HTTP %s - %s", responseCode, errorMessage);
		}
		return String.format("HTTP %s", responseCode);
	}

	/**
	 * Example: data.error[0] with code E1, errorGroup G and message Bad gives "E1 G - Bad", and
	 * buildResponseMessage then returns "HTTP 400 - E1 G - Bad" for a 400 reply.
	 */
	private String extractErrorMessageFromBody(String body) {
		try {
			JsonNode errorNode = objectMapper.readTree(body).path("data").path("error");
			// A body without an error array, or one that is not JSON, gives an empty string.
			if (!errorNode.isArray() || errorNode.isEmpty()) {
				return "";
			}

			// Only the first error entry is used.
			JsonNode firstError = errorNode.get(0);
			String code = firstError.path("code").asText("");
			String errorGroup = firstError.path("errorGroup").asText("");
			String message = firstError.path("message").asText("");

			StringBuilder responseMessage = new StringBuilder();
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
			return responseMessage.length() > 0 ? responseMessage.toString() : "";
		} catch (Exception e) {
			log.debug("Unable to extract response message from error body", e);
			return "";
		}
	}

	/**
	 * Logs with the task UUID and the template operation name.
	 */
	public String getExceptionMessage(Response response, TemplateTask templateTask) throws IOException{
		return buildAndLogError(templateTask.getTaskUuid(), templateTask.getTemplateOperation().toString(), response);
	}

	/**
	 * Logs the VM task context before building the message.
	 */
	public String getExceptionMessage(Response response, VmTask vmTask) throws IOException{
		log.error("Error while processing Vm Operation: {}, VM Task: {} for Vm: {}, Vm Id : {}",
																vmTask.getVmOperation(), vmTask.getTaskUuid(), vmTask.getName(), vmTask.getId());
		return buildAndLogError(vmTask.getTaskUuid(), vmTask.getVmOperation().toString(), response);
	}

	/**
	 * The initial name and operation text is always replaced: the result separates I/O failures
	 * from other exceptions and adds the root cause text. Stack traces go to trace level only, and
	 * nothing is thrown.
	 */
	public String handleException(Exception e, VmTask vmTask) throws ApeException {
		String errorMessage = "Vm Name : " + vmTask.getName() + " | Vm Operation : " + vmTask.getVmOperation().toString();
		if(e instanceof IOException)
		{
			errorMessage = " Prism Central Error: I/O error during HTTP call:  | Error Message: " + e.getMessage() + " | Error Cause: " + LogHelper.getCause(e);
		}
		else
		{
			errorMessage = " Error Message: " + e.getMessage() + " | Error Cause: " + LogHelper.getCause(e);
		}

		log.trace("{} : Stack Trace: {}", errorMessage, ExceptionUtils.getStackTrace(e));

		return errorMessage;
	}

	/**
	 * Priority: a message already on the task, then the exception's message, then its cause text.
	 */
	private String resolveVmTaskErrorMessage(Exception e, VmTask vmTask) {
		if (ObjectUtils.isNotEmpty(vmTask) && ObjectUtils.isNotEmpty(vmTask.getErrorMessage())) {
			return vmTask.getErrorMessage();
		}
		if (ObjectUtils.isNotEmpty(e.getMessage())) {
			return e.getMessage();
		}
		return LogHelper.getCause(e);
	}

	/**
	 * Never returns normally: createErrorResponse throws, so call sites written as throw
	 * handleErrorMessage(...) throw from inside this call.
	 */
	public ApeException handleErrorMessage(Response response, VmTask vmTask) throws IOException {
		String errorMessage = getExceptionMessage(response, vmTask);
		return createErrorResponse(errorMessage, vmTask);
	}

	/**
	 * Sets the message and FAILED and COMPLETED statuses on the task before throwing, so catch
	 * blocks that keep the task see the failure.
	 */
	public ApeException createErrorResponse(String errorMessage, VmTask vmTask) throws ApeException {
		vmTask.setErrorMessage(errorMessage);
		vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED).setTaskStatus(XpeTask.TaskStatus.COMPLETED);

		throw new ApeException(errorMessage, vmTask);
	}

	/**
	 * Restores the interrupt flag and converts the interruption into ApeException so pollers stop
	 * waiting.
	 */
	private static void sleepUninterruptibly(long millis, String operation) throws ApeException {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new ApeException("Interrupted during " + operation, e);
		}
	}

	/**
	 * Enriches each template with the backing storage container name and
	 * the cluster the VM resides on, using the full template definition
	 * fetched per template.
	 *
	 * <p>All failures here are non-fatal: if a template cannot be enriched it
	 * is left unchanged and a warning is logged.</p>
	 *
	 * @param templates the list of templates to enrich (mutated in-place)
	 */
	private void populateTemplateStorageDetails(List<Template> templates) {
		if (ObjectUtils.isEmpty(templates)) {
			return;
		}

		try {
			// One storage and one cluster read serve all templates.
			List<Storage> storages = getStorageContainers().getData();
			// Containers are keyed by id; duplicate ids keep the first.
			Map<String, Storage> storageMap = storages.stream()
					.filter(s -> ObjectUtils.isNotEmpty(s.getId()))
					.collect(Collectors.toMap(
							Storage::getId,
							Function.identity(),
							(a, b) -> a
					));

			// Cluster UUID to name from the first v3 cluster page; duplicates keep the first.
			Map<String, String> clusterNameById = getAllClusters().getEntities().stream()
					.filter(e -> e.getMetadata() != null && ObjectUtils.isNotEmpty(e.getMetadata().getUuid()))
					.collect(Collectors.toMap(
							e -> e.getMetadata().getUuid(),
							e -> e.getStatus().getName(),
							(a, b) -> a
					));

			for (Template template : templates) {
				try {
					// One extra GET per template, because disks and cluster details are read from
					// the full template definition here.
					Template templateFull = getTemplateById(template.getExtId());
					if (templateFull == null
							|| templateFull.getTemplateVersionSpec() == null
							|| templateFull.getTemplateVersionSpec().getVmSpec() == null
							|| template.getTemplateVersionSpec() == null
							|| template.getTemplateVersionSpec().getVmSpec() == null) {
						continue;
					}

					VmSpec detailVmSpec = templateFull.getTemplateVersionSpec().getVmSpec();
					VmSpec vmSpec = template.getTemplateVersionSpec().getVmSpec();

					// Update VmSpec.cluster if the full template has a cluster reference
					if (detailVmSpec.getCluster() != null) {
						// A cluster reference on the full template overwrites the list entry's
						// one.
						vmSpec.setCluster(detailVmSpec.getCluster());
					}

					// Extract storage container from disks[0].backingInfo
					VmSpec.Disk[] disks = detailVmSpec.getDisks();
					// Stays null when the first disk names no known container, leaving storage
					// fields untouched.
					Storage templateStorage = null;
					if (ObjectUtils.isNotEmpty(disks)
							&& disks[0].getBackingInfo() != null
							&& disks[0].getBackingInfo().getStorageContainer() != null) {
						VmSpec.DiskStorageContainer sc = disks[0].getBackingInfo().getStorageContainer();
						// Only the first disk decides the storage container; name and maximum
						// capacity come from the matching container.
						templateStorage = storageMap.get(sc.getExtId());
						// Store into VmSpec fields
						if (templateStorage != null) {
							vmSpec.setStorageName(templateStorage.getName());
							vmSpec.setMaxStorageCapacity(templateStorage.getMaxCapacityBytes());
						}
					}

					// Resolve cluster name if not already set
					resolveClusterName(vmSpec, templateStorage, clusterNameById);
				} catch (Exception e) {
					// A failure on one template is logged and the loop continues with the next.
					log.warn("Failed to enrich template {}: {}", template.getExtId(), e.getMessage());
				}
			}
		} catch (Exception e) {
			// A failed storage or cluster read skips enrichment for every template.
			log.warn("Failed to enrich templates with storage/cluster details: {}", e.getMessage());
		}
	}

	/**
	 * Fills a missing cluster name from the id map; a name already present or no cluster reference
	 * leaves the spec unchanged.
	 */
	private void resolveClusterName(VmSpec vmSpec, Storage storage,
									Map<String, String> clusterNameById) {
		// Skip if the cluster name is already set
		if (vmSpec != null && vmSpec.getCluster() != null) {
			VmSpec.ClusterReference cluster = vmSpec.getCluster();
			if (ObjectUtils.isNotEmpty(cluster.getName())) {
				return;
			}
			// Try to populate name from cluster ID
			if (ObjectUtils.isNotEmpty(cluster.getExtId())) {
				// No name is set when the id is not in the map.
				String clusterName = clusterNameById.get(cluster.getExtId());
				if (ObjectUtils.isNotEmpty(clusterName)) {
					cluster.setName(clusterName);
				}
			}
			return;
		}
	}
}

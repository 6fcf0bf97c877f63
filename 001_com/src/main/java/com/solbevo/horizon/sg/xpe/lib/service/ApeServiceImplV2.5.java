package com.solbevo.horizon.sg.xpe.lib.service;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solbevo.horizon.sg.xpe.lib.cache.VirtualMachineCache;
import com.solbevo.horizon.sg.xpe.lib.config.ApeRequests;
import com.solbevo.horizon.sg.xpe.lib.config.ConnectionManager;
import com.solbevo.horizon.sg.xpe.lib.config.CustomObjectMapper;
import com.solbevo.horizon.sg.xpe.lib.exceptions.ApeException;
import com.solbevo.horizon.sg.xpe.lib.utils.FileProcessor;
import com.solbevo.horizon.sg.xpe.lib.utils.V3Api;
import com.solbevo.horizon.sg.xpe.model.EntityReference;
import com.solbevo.horizon.sg.xpe.model.Metadata;
import com.solbevo.horizon.sg.xpe.model.NutanixVmCustomization;
import com.solbevo.horizon.sg.xpe.model.PrismObjects;
import com.solbevo.horizon.sg.xpe.model.TaskStatus;
import com.solbevo.horizon.sg.xpe.model.VirtualMachine.BootConfig;
import com.solbevo.horizon.sg.xpe.model.VirtualMachine.Clone.CloneRequest;
import com.solbevo.horizon.sg.xpe.model.VirtualMachine.Clone.CloneRequestParams;
import com.solbevo.horizon.sg.xpe.model.VirtualMachine.Clone.GuestCustomization;
import com.solbevo.horizon.sg.xpe.model.VirtualMachine.Nic;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;

/**
 * Drives Prism Central v3 VM operations (clone, category update, delete, guest tools) over OkHttp.
 * Clone and category methods report failure inside the returned VmTask; the delete methods throw
 * ApeException instead.
 */
@Slf4j
public class ApeServiceImplV2 implements ApeServiceV2 {

    private final OkHttpClient okHttpClient;

    private final ApeRequests apeRequests;

    private final ConnectionManager connectionManager;

    private final FileProcessor fileProcessor;

    private final VirtualMachineCache virtualMachineCache;

    ObjectMapper objectMapper = CustomObjectMapper.getInstance();

    public VmTask cloneVirtualMachine(VmTemplateNutanix vmTemplateNutanix,
                                      NutanixVmCustomization nutanixVmCustomization) throws ApeException {

        // Task name joins template name and VM id with "_+_", e.g. template "pool" and vmId
        // "vm-01" give "pool_+_vm-01". The cloned VM itself is named just vmId.
        String dTemplateVmName = vmTemplateNutanix.getName() + "_+_" + nutanixVmCustomization.getVmId();

        VmTask vmTask = VmTask.builder()
                .vmOperation(VmTask.VmOperation.CLONE_VM)
                .cloneIterationCounter(1)
                .taskIterationCounter(1)
                .name(dTemplateVmName)
                .build();

        try {
            log.info("Cloning VM {} with Template Name {}", dTemplateVmName, vmTemplateNutanix.getName());
            String parentVmUuid = vmTemplateNutanix.getImage().getId();

            String vmId = nutanixVmCustomization.getVmId();

            VirtualMachine parentVirtualMachine = getParentVirtualMachineForClone(parentVmUuid, vmTask);

            if (ObjectUtils.isEmpty(parentVirtualMachine.getMetadata()))
                throw new ApeException(String.format("Could not find parent VM : %s", parentVmUuid));

            vmTask.setParentVmUuid(parentVmUuid);

            // Builds "<url>:<PRISM_CENTRAL_PORT>/api/nutanix/v3/vms/<parentVmUuid>/clone"; the
            // clone call is issued against the parent VM's uuid.
            String apiUrl = String.format(String.format("%s:%s%s%s",
                    connectionManager.getConnectionConfig().getUrl(),
                    V3Api.PRISM_CENTRAL_PORT,
                    "/api/nutanix/v3",
                    String.format("/vms/%s/clone", parentVmUuid)));

            // Create the GuestCustomization object

            GuestCustomization guestCustomization = new GuestCustomization();

            // Cloud-init is attached only when the customization supplies it. VM-specific values
            // are substituted into the user data first, then it is Base64-encoded from UTF-8
            // bytes.
            if (!ObjectUtils.isEmpty(nutanixVmCustomization.getCloudInit())) {

                String customScript = fileProcessor
                        .replaceValuesInFile(vmId, nutanixVmCustomization.getCloudInit().getUser_data());
                String encodedString = Base64.getEncoder()
                        .encodeToString(customScript.getBytes(StandardCharsets.UTF_8));

                GuestCustomization.CloudInit cloudInit = new GuestCustomization.CloudInit();
                cloudInit.setUser_data(encodedString);
                // The same vmId is passed as both arguments of the metadata builder.
                cloudInit.setMeta_data(this.buildCloudInitMetadata(vmId, vmId));
                guestCustomization.setCloud_init(cloudInit);
            }

            List<Nic> nicResourcesList = new ArrayList<>();

            NetworkConfigNutanix network = vmTemplateNutanix.getNetwork();
            // The parent's NICs are inherited only when there is no network or its subnet list is
            // null. An empty subnet list still takes the other branch and sends an empty nic_list.
            boolean useParentImgNetwork = (network == null) || (network.getSubnets() == null);

            if (!useParentImgNetwork) {

                for (SubnetConfigNutanix subnetConfigNutanix : network.getSubnets()) {

                    EntityReference entityReference = EntityReference.builder()
                            .name(subnetConfigNutanix.getName())
                            .uuid(subnetConfigNutanix.getUuid())
                            .kind("subnet")
                            .build();

                    // A subnet whose connected flag is unset is treated as connected.
                    boolean isConnected = (subnetConfigNutanix.getIsConnected() == null) || subnetConfigNutanix.getIsConnected();

                    Nic nicResources = Nic.builder()
                            .subnet_reference(entityReference)
                            .connected(isConnected)
                            .build();
                    // A blank MAC address is stored as null rather than an empty string.
                    nicResources.setMac_address(ObjectUtils.isNotEmpty(subnetConfigNutanix.getMacAddress()) ? subnetConfigNutanix.getMacAddress() : null);

                    nicResourcesList.add(nicResources);
                }
            }

            BootConfig bootConfig = null;
            // Boot settings are copied from the parent's reported status. If boot_config or
            // boot_list is not the expected map or list type, the cast fails and the outer catch
            // returns a failed task.
            @SuppressWarnings("unchecked")
            Map<String, Object> resources = (Map<String, Object>) parentVirtualMachine.getStatus().getResources();

            if (resources != null && resources.get("boot_config") != null) {
                @SuppressWarnings("unchecked")
                Map<String, Object> bootConfigMap = (Map<String, Object>) resources.get("boot_config");

                // A boot_config with no boot_type leaves bootConfig null, so the clone request
                // carries no boot settings.
                if (!ObjectUtils.isEmpty(bootConfigMap) && !ObjectUtils.isEmpty(bootConfigMap.get("boot_type"))) {

                    String bootType = (String) bootConfigMap.get("boot_type");

                    log.info("Parent VM Name {} with Id {} is configured with {}. Setting boot type to {} for cloned VM {}",
                            parentVirtualMachine.getSpec().getName(), parentVmUuid, bootType, bootType, dTemplateVmName);

                    bootConfig = BootConfig.builder().boot_type(bootType).build();

                    // Only LEGACY boot (case-insensitive) also copies the parent's boot device
                    // order list.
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

            // guest_customization is set only when cloud-init was built above, so an empty
            // customization object is never sent.
            if (ObjectUtils.isNotEmpty(guestCustomization.getCloud_init())) {
                cloneRequestParams.setGuest_customization(guestCustomization);
            }

            CloneRequest cloneRequest = new CloneRequest();
            cloneRequest.setOverride_spec(cloneRequestParams);

            Metadata metadata = new Metadata();
            // The parent's entity_version is copied into the request metadata.
            metadata.setEntity_version(parentVirtualMachine.getMetadata().getEntity_version());

            cloneRequest.setMetadata(metadata);

            log.info("Starting VM Clone for VM Name {} | Template Name {}", dTemplateVmName, vmTemplateNutanix.getName());
            log.debug("Clone Request Params: {}", objectMapper.writerWithDefaultPrettyPrinter()
                    .writeValueAsString(cloneRequestParams), vmId);
            String jsonBody = this.objectMapper.writeValueAsString(cloneRequest);
            Request request = this.apeRequests.postRequests(apiUrl, jsonBody);

            // The clone response carries task_uuid at the top level, unlike the PUT and DELETE
            // responses, which nest it under status.execution_context. An empty VM uuid is passed
            // to the poll because the clone's uuid is not known yet.
            try (Response response = okHttpClient.newCall(request).execute()) {
                if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
                    log.info("VM Cloning started {} | Template Name {}", cloneRequestParams.getName(), vmTemplateNutanix.getName());
                    JsonNode jsonNode = objectMapper.readTree(response.body().string());
                    String taskUuid = jsonNode.get("task_uuid").asText();
                    return pollAndValidateTask("", vmTask, taskUuid);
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
            log.error(LogHelper.getCause(e));
            vmTask.setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                    .setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                    .setErrorMessage(LogHelper.getCause(e));
            return vmTask;
        }
    }

    public VmTask addVMToCategory(String vmName, String vmUuid, String dTemplateId, String dTemplateName) {
        return addVMToCategoryInternal(vmName, vmUuid, dTemplateId, dTemplateName, false);
    }

    /**
     * Same as addVMToCategory except that existing categories are merged rather than replaced.
     */
    public VmTask addVMToCategoryHcs(String vmName, String vmUuid, String dTemplateId, String dTemplateName,
                                     String clusterScope) {
        return addVMToCategoryInternal(vmName, vmUuid, dTemplateId, dTemplateName, true);
    }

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

            VirtualMachine virtualMachine = this.getVirtualMachineById(vmUuid, vmTask);

            if (ObjectUtils.isEmpty(virtualMachine.getMetadata())) {
                vmTask.setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                        .setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                        .setErrorMessage(String.format("Failed to find VM with UUID : %s, and Name %s", vmUuid, vmName));
                return vmTask;
            }

            // Existing categories are kept, but "hcs_itvm_scope" and internal parent-owner keys
            // are removed unless the category being added is itself one of those. For example,
            // existing {hcs_itvm_scope: x, poolA: a} plus poolB=b gives {poolA: a, poolB: b}. A
            // key that is already present gets the new value.
            if (mergeExistingCategories) {
                Map<String, String> mergedCategories = new HashMap<>();
                if (ObjectUtils.isNotEmpty(virtualMachine.getMetadata().getCategories())) {
                    mergedCategories.putAll(virtualMachine.getMetadata().getCategories());
                }

                boolean isItvmManagementCategory = "hcs_itvm_scope".equals(dTemplateId)
                        || isInternalParentOwnerCategoryKey(dTemplateId);
                if (!isItvmManagementCategory) {
                    mergedCategories.remove("hcs_itvm_scope");
                    mergedCategories.keySet().removeIf(this::isInternalParentOwnerCategoryKey);
                }
                mergedCategories.put(dTemplateId, dTemplateName);
                virtualMachine.getMetadata().setCategories(mergedCategories);
            } else {
                // Without merging, every existing category is replaced by this single pair.
                virtualMachine.getMetadata().setCategories(Map.of(dTemplateId, dTemplateName));
            }
            // The object fetched by GET is sent back as the PUT body, with its status section
            // cleared first.
            virtualMachine.setStatus(null);

            log.info("Adding To category for VM : {}, dTemplateId : {}, dTemplateName: {}", vmName, dTemplateId, dTemplateName);

            String jsonBody = this.objectMapper.writeValueAsString(virtualMachine);
            Request request = this.apeRequests.putRequests(apiUrl, jsonBody);

            try (Response response = okHttpClient.newCall(request).execute()) {
                if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
                    JsonNode jsonNode = objectMapper.readTree(response.body().string());
                    // A response missing any of status, execution_context or task_uuid throws, and
                    // the catch below turns that into a failed task.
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

    @Override
    public VmTask deleteVm(VmTemplateNutanix vmTemplateNutanix, String vmName, Map<String, String> vmParams) {
        String vmUuid = "";
        String dTemplateVmName = vmTemplateNutanix.getName() + "_+_" + vmName;

        VmTask vmTask = VmTask.builder()
                .vmOperation(VmTask.VmOperation.DELETE_VM)
                .name(dTemplateVmName)
                .build();

        try {
            // Throws when no connection config is available.
            if (!ObjectUtils.isNotEmpty(connectionManager.getConnectionConfig())) {
                throw new ApeException("Prism Central Connection Failed", vmTask);
            }

            log.info("Finding VM {} using Category Name {} and Category Value {}", vmName, vmTemplateNutanix.getId(), vmTemplateNutanix.getName());

            vmUuid = this.getVirtualMachineUuid(vmTemplateNutanix, vmName, 0, vmUuid);

            // A VM that cannot be found is reported as SUCCEEDED, so deleting an already-removed
            // VM succeeds.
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
            throw new ApeException(e.getMessage(), e);
        }
    }

    /**
     * Spring retries on ApeException up to 3 attempts, 1 second apart, when called through a
     * Spring proxy. Every failure is wrapped into ApeException below, so any error is retried, and
     * each retry issues the DELETE again.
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

                    // A delete task that does not finish COMPLETED with SUCCEEDED status throws,
                    // which triggers the retry.
                    vmTask = pollAndValidateTask(vmUuid, vmTask, taskUuid);

                    if (vmTask.getTaskStatus().equals(XpeTask.TaskStatus.COMPLETED)
                            && vmTask.getPrismCentralTaskStatus().equals(XpeTask.PrismCentralTaskStatus.SUCCEEDED)) {
                        // Remove the associated VmId from the cache
                        this.virtualMachineCache.removeTemplateVmId(dtemplateVMName);
                        return true;
                    } else {
                        throw new ApeException(response.message(), vmTask);
                    }

                } else if(response.code() == 404) {
                    this.virtualMachineCache.removeTemplateVmId(dtemplateVMName);
                    log.info("VM which failed to deploy is already deleted : {}", vmUuid);
                    return true;
                } else {
                    throw handleErrorMessage(response, vmTask);
                }
            }

        } catch (Exception e) {
            throw new ApeException(LogHelper.getCause(e), vmTask);
        }
    }

    /**
     * Steps run in a fixed order: install guest tools, validate the install, then unmount. The
     * unmount task is returned only after both earlier steps succeed. If the install did not
     * succeed, its task is returned unchanged and neither later step runs.
     */
    public VmTask installNGTTask(String vmName, String vmUuid, String dTemplateId, String dTemplateName)
            throws ApeException {

        VmTask installNGTTask = this.installNutanixGuestTools(vmName, vmUuid, dTemplateId, dTemplateName);

        if (installNGTTask.getTaskStatus().equals(XpeTask.TaskStatus.COMPLETED)
                && installNGTTask.getPrismCentralTaskStatus().equals(XpeTask.PrismCentralTaskStatus.SUCCEEDED)) {

            if (this.validateNGTInstallation(vmName, vmUuid, dTemplateId, dTemplateName, 0)) {

                VmTask unMountNgtTask = this.unMountNutanixGuestTools(vmName,
                        vmUuid, dTemplateId, dTemplateName);

                return unMountNgtTask;
            } else {

                String errorMessage = String.format("NGT validation failed for VM Name %s with UUID %s, "
                                + "dTemplateId %s, dTemplateName %s",
                        vmName, vmUuid, dTemplateId, dTemplateName);
                log.error(errorMessage);

                // A failed validation is reported on the install task as a COMPLETED task with
                // FAILED Prism status, and unmount is skipped.
                installNGTTask.setErrorMessage(errorMessage);
                installNGTTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                        .setTaskStatus(XpeTask.TaskStatus.COMPLETED);
                return installNGTTask;
            }
        }

        return installNGTTask;
    }
}

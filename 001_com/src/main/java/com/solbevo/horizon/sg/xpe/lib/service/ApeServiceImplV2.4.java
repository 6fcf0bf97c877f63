package com.solbevo.horizon.sg.xpe.lib.service;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solbevo.horizon.sg.xpe.lib.cache.VirtualMachineCache;
import com.solbevo.horizon.sg.xpe.lib.config.ApeRequests;
import com.solbevo.horizon.sg.xpe.lib.config.ConnectionManager;
import com.solbevo.horizon.sg.xpe.lib.config.CustomObjectMapper;
import com.solbevo.horizon.sg.xpe.lib.exceptions.ApeException;
import com.solbevo.horizon.sg.xpe.lib.utils.V3Api;
import com.solbevo.horizon.sg.xpe.model.Categories.Category;
import com.solbevo.horizon.sg.xpe.model.NutanixVmCustomization;
import com.solbevo.horizon.sg.xpe.model.TemplateTask;
import com.solbevo.horizon.sg.xpe.model.VirtualMachine.VirtualMachine;
import com.solbevo.horizon.sg.xpe.model.VmTask;
import com.solbevo.horizon.sg.xpe.model.XpeTask;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.VmTemplateNutanix;
import com.vmware.vwsa.utils.LogHelper;
import java.util.concurrent.Callable;

import lombok.extern.slf4j.Slf4j;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Implementation of ApeServiceV2 for Nutanix Prism Central operations.
 */
@Slf4j
public class ApeServiceImplV2 implements ApeServiceV2   {
   
    private final OkHttpClient okHttpClient;
    private final ApeRequests apeRequests;
    private final ConnectionManager connectionManager;
    private final VirtualMachineCache virtualMachineCache;
    ObjectMapper objectMapper = CustomObjectMapper.getInstance();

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
                Category category = new Category();
                category.setValue(dTemplateName);
                String jsonBody = objectMapper.writeValueAsString(category);
                Request request = apeRequests.putRequests(apiUrl, jsonBody);

                // Execute the PUT request to Prism Central
                try ( Response response = okHttpClient.newCall(request).execute()) {
                    // A missing body becomes an empty string, so the error message below can still
                    // be formatted without a null body.
                    String responseBody = ObjectUtils.isNotEmpty(response.body()) ? response.body().string() : "";

                    if (response.isSuccessful()) {
                        log.info("Successfully created the category value {} in category key {}",dTemplateName,dTemplateId);
                        return true;
                    } else {
                        // A 409 counts as success, so creating a value that already exists is
                        // repeatable and does not fail the template task.
                        if (response.code() == 409) {
                            log.info("Category value {} already exists in category key {}. Continuing.",dTemplateName,dTemplateId);
                            return true;
                        } else {
                            String errorMessage = String.format("Request was not successful. Response Code: %s, Response Message: %s, Response Body: %s",
                                    response.code(), response.message(), responseBody);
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
                        // A 404 counts as success, so deleting a value that is already gone is
                        // repeatable.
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
     * Removes the template's category values. Outside the HCS flow only the default value is
     * deleted. In the HCS flow, the owner value "true", then the owner key, then the scope value
     * are also deleted, in that order. Any non-2xx, non-404 response from deleteCategoryValue
     * throws, which skips every later step.
     */
    private Boolean deleteTemplateCategoryValues(String dTemplateId, String dTemplateName, String prismTemplateUuid, String clusterScope, boolean hcsFlow, TemplateTask templateTask) throws ApeException {
        log.debug("Delete category cleanup start: templateId={}, templateName={}, hcsFlow={}, clusterScope={}", dTemplateId, dTemplateName, hcsFlow, clusterScope);
        // The first argument is used as the category key and the second as the value, as in the
        // URL built by deleteCategoryValue.
        boolean deletedDefaultValue = deleteCategoryValue(dTemplateId, dTemplateName, templateTask);
        if (!deletedDefaultValue) {
            log.warn("Failed to delete category value {} in key {}", dTemplateName, dTemplateId);
        }
        if (!hcsFlow) {
            return deletedDefaultValue;
        }

        String ownerCategoryKey = getInternalParentOwnerCategoryKey(dTemplateId);
        boolean deletedOwnerValue = deleteCategoryValue(ownerCategoryKey, "true", templateTask);
        if (!deletedOwnerValue) {
            log.warn("Failed to delete owner category value true in key {}", ownerCategoryKey);
        }
        // Unlike value deletion, a failed key deletion returns false after setting the task error,
        // so cleanup continues to the scope value.
        boolean deletedOwnerKey = deleteCategoryKey(ownerCategoryKey, templateTask);
        if (!deletedOwnerKey) {
            log.warn("Failed to delete owner category key {}", ownerCategoryKey);
        }

        String scopedTemplateValue = getInternalParentScopeCategoryValue(prismTemplateUuid, clusterScope);
        boolean deletedScopedValue = true;
        // With no scope value derivable, this step is skipped and counts as succeeded.
        if (ObjectUtils.isNotEmpty(scopedTemplateValue)) {
            deletedScopedValue = deleteCategoryValue("hcs_itvm_scope", scopedTemplateValue, templateTask);
        }
        if (!deletedScopedValue) {
            log.warn("Failed to delete scope category value {} in key {}", scopedTemplateValue, "hcs_itvm_scope");
        }

        // True only when every attempted step succeeded. Skipped steps count as succeeded.
        boolean categoryCleanupResult = deletedDefaultValue && deletedOwnerValue && deletedOwnerKey && deletedScopedValue;
        log.debug("Delete category cleanup end: templateId={}, defaultValueDeleted={}, ownerValueDeleted={}, ownerKeyDeleted={}, scopeValueDeleted={}, result={}", dTemplateId, deletedDefaultValue, deletedOwnerValue, deletedOwnerKey, deletedScopedValue, categoryCleanupResult);
        return categoryCleanupResult;
    }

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
        // In the internal parent flow, the clone source is the internal parent VM resolved for the
        // template, not the template itself.
        if (useInternalParentVm) {
            String templateId = getPrimaryTemplateUuid(vmTemplateNutanix);
            String clusterScope = getClusterScopeFromTemplate(vmTemplateNutanix);
            String internalParentVmUuid = getInternalParentVmUuidFromCacheOrPrism(vmTemplateNutanix);
            // With no mapping, a failed task is returned rather than an exception being thrown.
            if (ObjectUtils.isEmpty(internalParentVmUuid)) {
                return VmTask.builder()
                        .taskStatus(XpeTask.TaskStatus.COMPLETED)
                        .prismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                        .errorMessage("Internal parent VM mapping missing for template " + templateId)
                        .vmOperation(VmTask.VmOperation.CLONE_VM)
                        .build();
            }
            VirtualMachine internalParentVm = getVirtualMachineById(internalParentVmUuid);
            // A mapped UUID whose VM is missing or has no metadata is treated as stale. The
            // mapping is dropped and resolved again exactly once.
            if (ObjectUtils.isEmpty(internalParentVm) || ObjectUtils.isEmpty(internalParentVm.getMetadata())) {
                log.warn("Internal parent VM {} not found for template {}. Invalidating cached mapping and retrying lookup.", internalParentVmUuid, templateId);
                unregisterTemplateMapping(templateId, clusterScope);
                internalParentVmUuid = getInternalParentVmUuidFromCacheOrPrism(vmTemplateNutanix);
                if (ObjectUtils.isNotEmpty(internalParentVmUuid)) {
                    internalParentVm = getVirtualMachineById(internalParentVmUuid);
                }
            }
            // This check covers both the first lookup and the single retry. A second miss returns
            // a failed task.
            if (ObjectUtils.isEmpty(internalParentVmUuid) || ObjectUtils.isEmpty(internalParentVm) || ObjectUtils.isEmpty(internalParentVm.getMetadata())) {
                return VmTask.builder()
                        .taskStatus(XpeTask.TaskStatus.COMPLETED)
                        .prismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                        .errorMessage("Internal parent VM not found after refresh for template " + templateId + ": " + internalParentVmUuid)
                        .vmOperation(VmTask.VmOperation.CLONE_VM)
                        .build();
            }
            // All following steps use this template built around the internal parent VM UUID.
            vmTemplateNutanix = buildCloneSourceTemplate(vmTemplateNutanix, internalParentVmUuid);
        }

        // vmTemplateNutanix is reassigned above, so it is not effectively final. This final copy
        // lets the lambda below capture it.
        final VmTemplateNutanix cloneSourceTemplate = vmTemplateNutanix;
        try{
            if(ObjectUtils.isNotEmpty(connectionManager.getConnectionConfig())) {
                // Name used both as the cache key and for deleteVm. For example, template "win10"
                // and VM id "vm-7" give "win10_+_vm-7".
                String dTemplateVmName = cloneSourceTemplate.getName() + "_+_" + nutanixVmCustomization.getVmId();
                VmTask cloneVmTask = cloneVirtualMachine(cloneSourceTemplate, nutanixVmCustomization);
                if(cloneVmTask.getTaskStatus().equals(XpeTask.TaskStatus.COMPLETED) && cloneVmTask.getPrismCentralTaskStatus().equals(XpeTask.PrismCentralTaskStatus.SUCCEEDED)){
                    // Guest tools installation is handed to powerOnVm as a deferred Callable. It
                    // is null when HCS skips it.
                    Callable nutanixGuestToolsTask = shouldSkipNgtForHcs() ? null :(()-> installNutanixGuestTools(nutanixVmCustomization.getVmId(),cloneVmTask.getId(),cloneSourceTemplate.getId(), cloneSourceTemplate.getName()));
                    VmTask powerOnTask = powerOnVm(cloneSourceTemplate,nutanixVmCustomization.getVmId(),cloneVmTask.getId(),nutanixGuestToolsTask);
                    if(powerOnTask.getTaskStatus().equals(XpeTask.TaskStatus.COMPLETED) && powerOnTask.getPrismCentralTaskStatus().equals(XpeTask.PrismCentralTaskStatus.SUCCEEDED)){
                        // The same HCS check that skips guest tools also decides category
                        // assignment, so HCS clones get a category instead of guest tools.
                        if (shouldSkipNgtForHcs()) {
                            VmTask categoryTask = addVMToCategoryHcs(nutanixVmCustomization.getVmId(),cloneVmTask.getId(),cloneSourceTemplate.getId(),cloneSourceTemplate.getName(),getClusterScopeFromTemplate(cloneSourceTemplate));
                            if (!categoryTask.getTaskStatus().equals(XpeTask.TaskStatus.COMPLETED) || !categoryTask.getPrismCentralTaskStatus().equals(XpeTask.PrismCentralTaskStatus.SUCCEEDED)) {
                                // The clone is deleted before throwing, so a failed category step
                                // leaves no VM behind.
                                deleteVm(dTemplateVmName, cloneVmTask.getId());
                                throw new ApeException(categoryTask.getErrorMessage(), categoryTask);
                            }
                        }
                        // The cache is updated only after clone, power-on and, for HCS, category
                        // assignment have all succeeded.
                        virtualMachineCache.setTemplateVmId(dTemplateVmName, cloneVmTask.getId());
                        return cloneVmTask;
                    }else{
                        deleteVm(dTemplateVmName, cloneVmTask.getId());
                        throw new ApeException(powerOnTask.getErrorMessage(), powerOnTask);
                    }
                }else {
                    // Deletion is attempted only when the clone step produced a VM id.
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
            return (VmTask) e.getXpeTask();
        }
    }

    /**
     * Clones the VM and adds it to the template's category without a power-on step. The VM is
     * cached only when both steps succeed.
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
                        // The exception carries cloneVmTask. The catch below marks it failed with
                        // the cause message.
                        throw new ApeException(categoryTask.getErrorMessage(), cloneVmTask);
                    }
                }else {
                    log.error("Failed to clone VM {} with Template Name {}. Error: {}", dTemplateVmName, vmTemplateNutanix.getName(), cloneVmTask.getErrorMessage());
                    // Without a VM id there is nothing to delete, so the clone task is returned as
                    // it is, with no exception.
                    if (ObjectUtils.isNotEmpty(cloneVmTask.getId())) {
                        this.deleteVm(dTemplateVmName, cloneVmTask.getId());
                        throw new ApeException(cloneVmTask.getErrorMessage(), cloneVmTask);
                    }else {
                        log.error("VM UUID is empty or invalid for VM Name: {}, Cloned VM won't be deleted", dTemplateVmName);
                        return cloneVmTask;
                    }
                }
            }
        } catch (ApeException e){
            // cloneVmTask here is either the clone result or, if cloning itself threw, the bare
            // task built at the top. Both are returned as COMPLETED and FAILED.
            cloneVmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED).setTaskStatus(XpeTask.TaskStatus.COMPLETED).setErrorMessage(LogHelper.getCause(e));
            return cloneVmTask;
        }
        // Reached only when no Prism Central connection config is present.
        return VmTask.builder()
                .taskStatus(XpeTask.TaskStatus.COMPLETED)
                .prismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                .errorMessage("Prism Central Connection Failed")
                .vmOperation(VmTask.VmOperation.CLONE_VM)
                .build();

    }

}

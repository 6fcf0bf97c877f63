package com.solbevo.horizon.sg.xpe.lib.service;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solbevo.horizon.sg.xpe.lib.config.ApeRequests;
import com.solbevo.horizon.sg.xpe.lib.config.ConnectionManager;
import com.solbevo.horizon.sg.xpe.lib.config.CustomObjectMapper;
import com.solbevo.horizon.sg.xpe.lib.exceptions.ApeException;
import com.solbevo.horizon.sg.xpe.lib.task.TaskManager;
import com.solbevo.horizon.sg.xpe.lib.utils.V3Api;
import com.solbevo.horizon.sg.xpe.model.Categories.Category;
import com.solbevo.horizon.sg.xpe.model.TemplateTask;
import com.solbevo.horizon.sg.xpe.model.VirtualMachine.VirtualMachine;
import com.solbevo.horizon.sg.xpe.model.VmTask;
import com.solbevo.horizon.sg.xpe.model.XpeTask;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.VmTemplateNutanix;
import com.vmware.vwsa.utils.LogHelper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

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
  ObjectMapper objectMapper = CustomObjectMapper.getInstance();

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

    // An ITVM that cannot be read, or has no metadata or name, is a recoverable skip. It returns
    // true, so the caller's flow continues.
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
    // If the owner key is absent, there is nothing to detach. The deletion check below is skipped
    // as well.
    if (ObjectUtils.isEmpty(categories) || !categories.containsKey(ownerCategoryKey)) {
      log.debug("Delete: owner category {} not present on ITVM {}. Skipping detach.",
          ownerCategoryKey, internalParentVmUuid);
      return true;
    }

    log.debug("Delete: removing owner category {} from ITVM {} for template {}",
        ownerCategoryKey, internalParentVmUuid, ownerTemplateId);

    VmTask removeCategoryTask = removeTemplateCategoryFromVm(
        internalParentVmUuid,
        internalParentVm.getStatus().getName(),
        ownerTemplateId,
        ownerTemplateName);

      // Both statuses must hold. A task that completed with a failed or unknown Prism Central
      // status falls through to the error path below.
      if (removeCategoryTask.getTaskStatus().equals(XpeTask.TaskStatus.COMPLETED)
        && removeCategoryTask.getPrismCentralTaskStatus().equals(XpeTask.PrismCentralTaskStatus.SUCCEEDED)) {

      // Category mapping can be shared across templates, so check whether any other owner key remains.
      internalParentVm = getVirtualMachineById(internalParentVmUuid);
      // After a successful detach, an unreadable ITVM is treated as a recoverable skip. The VM is
      // left in place and true is returned.
      if (ObjectUtils.isEmpty(internalParentVm)
        || ObjectUtils.isEmpty(internalParentVm.getMetadata())
        || ObjectUtils.isEmpty(internalParentVm.getStatus())
        || ObjectUtils.isEmpty(internalParentVm.getStatus().getName())) {
      log.debug("Delete: mapped internal parent VM {} is not readable. Skipping ITVM detach for template {}.",
        internalParentVmUuid, ownerTemplateId);
      return true;
      }

      Map<String, String> updatedCategories = internalParentVm.getMetadata().getCategories();
      // Only keys accepted by isInternalParentOwnerCategoryKey count as owners. Any other category
      // on the ITVM does not keep it alive.
      long remainingOwners = 0;
      if (ObjectUtils.isNotEmpty(updatedCategories)) {
      remainingOwners = updatedCategories.keySet().stream()
        .filter(this::isInternalParentOwnerCategoryKey)
        .count();
      }

      // Any remaining owner means another template still shares this ITVM, so it is kept.
      if (remainingOwners > 0) {
        log.debug("Delete: retaining shared ITVM {}. Remaining owner category count={}",
            internalParentVmUuid, remainingOwners);
        return true;
      }

      String internalParentVmName = internalParentVm.getStatus().getName();
      log.debug("Delete: no remaining owners. Deleting ITVM {} ({})", internalParentVmName, internalParentVmUuid);
      // The ITVM is deleted only when the owner count is zero. A failed delete sets the error and
      // returns false, so the caller sees a failure even though the category is already gone.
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

    // Fallback text is used when the category task carries no error message of its own.
    String error = ObjectUtils.isNotEmpty(removeCategoryTask.getErrorMessage())
        ? removeCategoryTask.getErrorMessage()
        : "Failed to remove owner category from internal parent VM";
    log.warn("Delete: failed to remove owner category {} from ITVM {}. Error: {}",
        ownerCategoryKey, internalParentVmUuid, error);
    templateTask.setErrorMessage(error);
    return false;
  }

  private VmTask removeTemplateCategoryFromVm(
          String vmUuid, String vmName, String dTemplateId, String dTemplateName) {

    // The task name joins template and VM names, e.g. "T1" and "vm1" give "T1_+_vm1".
    String dTemplateVmName = dTemplateName + "_+_" + vmName;
    VmTask vmTask =
            VmTask.builder()
                    .vmOperation(VmTask.VmOperation.REMOVE_CATEGORY)
                    .taskIterationCounter(1)
                    .name(dTemplateVmName)
                    .build();

    try {

      // The URL is built as <connection url>:<Prism Central port>/api/nutanix/v3/vms/<uuid>.
      String apiUrl =
              String.format(
                      String.format(
                              "%s:%s%s%s",
                              connectionManager.getConnectionConfig().getUrl(),
                              V3Api.PRISM_CENTRAL_PORT,
                              "/api/nutanix/v3",
                              String.format("/vms/%s", vmUuid)));

      // The VM is fetched fresh so that the PUT sends back its current metadata with only the
      // template keys removed.
      VirtualMachine virtualMachine = getVirtualMachineById(vmUuid, vmTask);
      // A VM without metadata is reported as a failed task and not thrown, so callers check the
      // returned statuses.
      if (ObjectUtils.isEmpty(virtualMachine.getMetadata())) {
        vmTask
                .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                .setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                .setErrorMessage(String.format("Failed to find VM with UUID : %s, and Name %s", vmUuid, vmName));
            return vmTask;
      }

      // Categories are copied into a new map so that removing keys does not touch the map of the
      // fetched VM. A VM with no categories yields an empty map here.
      Map<String, String> mergedCategories = new HashMap<>();

    if (ObjectUtils.isNotEmpty(virtualMachine.getMetadata().getCategories())) {
        mergedCategories.putAll(virtualMachine.getMetadata().getCategories());
    }

      // Remove template-specific mapping from shared internal VM.
      mergedCategories.remove(dTemplateId);
      // Both the raw template-id key and the owner key derived from it are removed, so either form
      // of the mapping is cleared in one PUT.
      mergedCategories.remove(getInternalParentOwnerCategoryKey(dTemplateId));

      virtualMachine.getMetadata().setCategories(mergedCategories);
      // The v3 update takes spec and metadata, so the status block read a moment ago is cleared
      // before the object is serialized as the PUT body.
      virtualMachine.setStatus(null);

      log.info("Removing category mapping from shared internal VM : {}, dTemplateId : {}, dTemplateName: {}", vmName, dTemplateId, dTemplateName);

      String jsonBody = objectMapper.writeValueAsString(virtualMachine);
      Request request = apeRequests.putRequests(apiUrl, jsonBody);
      try (Response response = okHttpClient.newCall(request).execute()) {

        if (!response.isSuccessful() || !ObjectUtils.isNotEmpty(response.body())) {
          throw handleErrorMessage(response, vmTask);
        }

        JsonNode jsonNode = objectMapper.readTree(response.body().string());
        String taskUuid = jsonNode.get("status").get("execution_context").get("task_uuid").asText();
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

  @Override
  public TemplateTask deleteDtemplateWithInternalParentVm(VmTemplateNutanix vmTemplateNutanix)
      throws ApeException {
    String primaryTemplateId = getPrimaryTemplateUuid(vmTemplateNutanix);
    String clusterScope = getClusterScopeFromTemplate(vmTemplateNutanix);
    log.debug("Delete flow start: templateId={}, templateName={}, clusterScope={}",
      primaryTemplateId, vmTemplateNutanix.getName(), clusterScope);
    TemplateTask templateTask = deleteDtemplateInternal(vmTemplateNutanix, true);
    // This runs even when the returned task reports failure. If deleteDtemplateInternal throws,
    // the mapping stays registered.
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
    String templateId = vmTemplateNutanix.getId();
    String templateName = vmTemplateNutanix.getName();
    String primaryTemplateId = getPrimaryTemplateUuid(vmTemplateNutanix);
    String clusterScope = getClusterScopeFromTemplate(vmTemplateNutanix);
    // One lock per primary template id and cluster scope serializes category changes on the shared
    // ITVM between concurrent flows.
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
      synchronized (categoryMutationLock) {
        log.debug("UnPrime flow lock acquired: primaryTemplateId={}, clusterScope={}", primaryTemplateId, clusterScope);
        // The owner key comes from this template's own id, not from the primary template id used
        // for the lock.
        String ownerCategoryKey = getInternalParentOwnerCategoryKey(templateId);
        unPrimeSucceeded = detachTemplateOwnerCategoryFromInternalParentVm(
          vmTemplateNutanix, templateId, templateName, ownerCategoryKey, templateTask, true);
        log.debug("UnPrime flow detach result: primaryTemplateId={}, succeeded={}", primaryTemplateId, unPrimeSucceeded);
      }
      // The mapping is cleared outside the lock and even when the detach failed. It is skipped
      // only if the detach throws.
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
      // With force, every associated VM must lose the category first. Any failure there stops
      // before the category value or key is touched.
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

      boolean categoryValueDeleted = deleteCategoryValue(templateId, templateName, templateTask);
      // The key delete is attempted even if the value delete failed. Success requires both.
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

  private boolean disassociateTemplateCategoryFromVms(
      VmTemplateNutanix vmTemplateNutanix, TemplateTask templateTask) {
    TemplateTask listTask = getAllVirtualMachinesTask(vmTemplateNutanix);
    if (XpeTask.PrismCentralTaskStatus.FAILED.equals(listTask.getPrismCentralTaskStatus())) {
      templateTask.setErrorMessage(listTask.getErrorMessage());
      return false;
    }

    // An empty or missing VM list means nothing to disassociate, which counts as success.
    if (ObjectUtils.isEmpty(listTask.getVirtualMachinesList())) {
      return true;
    }

    // The loop stops at the first failure. VMs already processed keep the category removed.
    for (VirtualMachine virtualMachine : listTask.getVirtualMachinesList()) {
      String vmUuid =
          virtualMachine.getMetadata() != null ? virtualMachine.getMetadata().getUuid() : null;
      // The name falls back to the UUID for task naming and error text.
      String vmName =
          virtualMachine.getStatus() != null ? virtualMachine.getStatus().getName() : vmUuid;

      // An entry without a UUID aborts the whole cleanup and does not skip just that VM.
      if (ObjectUtils.isEmpty(vmUuid)) {
        templateTask.setErrorMessage("Failed to disassociate category because VM UUID is empty");
        return false;
      }

      VmTask removeTask =
          removeTemplateCategoryFromVm(
              vmUuid, vmName, vmTemplateNutanix.getId(), vmTemplateNutanix.getName());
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
   * Null-safe. Both the local task status and the Prism Central status must report success.
   */
  private boolean isTaskSucceeded(VmTask vmTask) {
    return ObjectUtils.isNotEmpty(vmTask)
        && XpeTask.PrismCentralTaskStatus.SUCCEEDED.equals(vmTask.getPrismCentralTaskStatus())
        && XpeTask.TaskStatus.COMPLETED.equals(vmTask.getTaskStatus());
  }

  /**
   * This method only starts the delete. It returns a RUNNING task registered with the task manager
   * under the Prism Central task UUID, and does not wait for completion.
   */
  public VmTask deleteVmAsync(String vmUuid, String vmName, String dTemplateId, String dTemplateName) {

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
   * PUT on the category name creates the key. An existing key reported as 409 also counts as
   * success.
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

        Category category = new Category();
        category.setName(templateName);
        String jsonBody = objectMapper.writeValueAsString(category);

        Request request = apeRequests.putRequests(apiUrl, jsonBody);

        try (Response response = okHttpClient.newCall(request).execute()) {

          // The body is read before the status check so it can appear in the error message. If
          // there is no body, an empty string is used.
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
}

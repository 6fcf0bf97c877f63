package com.solbevo.horizon.sg.xpe.lib.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solbevo.horizon.sg.xpe.lib.config.ApeRequests;
import com.solbevo.horizon.sg.xpe.lib.config.ConnectionManager;
import com.solbevo.horizon.sg.xpe.lib.config.CustomObjectMapper;
import com.solbevo.horizon.sg.xpe.lib.exceptions.ApeException;
import com.solbevo.horizon.sg.xpe.lib.model.NutanixApiVersion;
import com.solbevo.horizon.sg.xpe.lib.utils.V3Api;
import com.solbevo.horizon.sg.xpe.model.CustomResponse.ClustersResponse;
import com.solbevo.horizon.sg.xpe.model.CustomResponse.StorageConfig;
import com.solbevo.horizon.sg.xpe.model.Template.Template;
import com.solbevo.horizon.sg.xpe.model.Template.VmSpec;
import com.solbevo.horizon.sg.xpe.model.TemplateTask;
import com.solbevo.horizon.sg.xpe.model.VirtualMachine.VirtualMachine;
import com.solbevo.horizon.sg.xpe.model.VmTask;
import com.solbevo.horizon.sg.xpe.model.XpeTask;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.VmTemplateNutanix;
import com.vmware.vwsa.utils.LogHelper;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.Callable;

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
	private final NutanixApiVersion nutanixApiVersion;
	ObjectMapper objectMapper = CustomObjectMapper.getInstance();

	/**
	 * Deletes the template category values, disassociating them from VMs first.
	 * Non-HCS flow only removes category value templateId:templateName.
	 * HCS flow also removes the owner category value (true) and, unless still shared,
	 * the scope category value.
	 */
	private boolean deleteTemplateCategoryValuesV4(String dTemplateId, String dTemplateName,
			String prismTemplateUuid, String clusterScope, boolean hcsFlow, TemplateTask templateTask)
			throws ApeException {
		boolean deletedDefault = deleteCategoryValueWithDisassociateV4(dTemplateId, dTemplateName, templateTask);
		if (!deletedDefault) {
			log.warn("V4: Failed to delete template category key={} value={}", dTemplateId, dTemplateName);
		}

		if (!hcsFlow) {
			return deletedDefault;
		}

		String ownerKey = getInternalParentOwnerCategoryKey(dTemplateId);
		boolean deletedOwnerValue = deleteCategoryValueWithDisassociateV4(ownerKey, "true", templateTask);
		if (!deletedOwnerValue) {
			log.warn("V4: Failed to delete owner category value key={}", ownerKey);
		}

		// This runs after the owner value has been removed, so the retention check no longer sees
		// this template's own owner category on the scoped VM.
		String scopedValue = getInternalParentScopeCategoryValue(prismTemplateUuid, clusterScope);
		boolean deletedScope = true;
		if (ObjectUtils.isNotEmpty(scopedValue)) {
			if (shouldRetainSharedScopeCategoryV4(prismTemplateUuid, clusterScope)) {
				log.debug("V4: retaining shared scope category {}={} for template {} — scoped ITVM still has owner category(ies)",
						"hcs_itvm_scope", scopedValue, dTemplateId);
			} else {
				deletedScope = deleteCategoryValueWithDisassociateV4("hcs_itvm_scope",
						scopedValue, templateTask);
				if (!deletedScope) {
					log.warn("V4: Failed to delete scope category value={} in key={}",
							scopedValue, "hcs_itvm_scope");
				}
			}
		}

		// Each deletion is tried even when an earlier one failed, and the result is true only if
		// all of them succeeded.
		return deletedDefault && deletedOwnerValue && deletedScope;
	}

	/**
	 * The shared scope category must be retained while any VM carrying it still has owner
	 * categories, or when their count on such a VM is unknown.
	 */
	private boolean shouldRetainSharedScopeCategoryV4(String prismTemplateUuid, String clusterScope)
			throws ApeException {
		String scopedValue = getInternalParentScopeCategoryValue(prismTemplateUuid, clusterScope);
		if (ObjectUtils.isEmpty(scopedValue)) {
			return false;
		}
		try {
			List<String> otherScoped = getVmUuidsWithCategoryAppliedV4("hcs_itvm_scope",
					scopedValue);
			for (String vmUuid : otherScoped) {
				long remainingOwners = countInternalParentOwnerCategoriesOnVmV4(vmUuid);
				// An unknown count (-1) keeps the scope value, because deleting it could strip a
				// scope still in use.
				if (remainingOwners == -1L) {
					log.warn("V4: unknown owner category count on scoped ITVM {}; retain scope {}",
							vmUuid, scopedValue);
					return true;
				}
				if (remainingOwners > 0L) {
					log.debug("V4: scoped ITVM {} still has {} owner categor(ies); retain scope {}",
							vmUuid, remainingOwners, scopedValue);
					return true;
				}
			}
			return false;
		} catch (ApeException e) {
			throw e;
		} catch (Exception e) {
			throw new ApeException(String.format(
					"V4: Failed to evaluate scope retention for template %s cluster %s: %s",
					prismTemplateUuid, clusterScope, LogHelper.getCause(e)));
		}
	}

	private List<String> getVmUuidsWithCategoryAppliedV4(String categoryKey, String categoryValue)
			throws ApeException {
		if (ObjectUtils.isEmpty(connectionManager.getConnectionConfig())) {
			throw new ApeException("Prism Central Connection Failed");
		}
		String catExtId = getCategoryExtId(categoryKey, categoryValue);
		if (ObjectUtils.isEmpty(catExtId)) {
			return java.util.Collections.emptyList();
		}
		return listVmExtIdsWithCategoryExtIdV4(catExtId);
	}

	/**
	 * Lists VM extIds whose category list contains {@code categoryExtId}, paging through
	 * the v4 VMM list API.
	 */
	private List<String> listVmExtIdsWithCategoryExtIdV4(String categoryExtId) throws ApeException {
		if (ObjectUtils.isEmpty(connectionManager.getConnectionConfig())) {
			throw new ApeException("Prism Central Connection Failed");
		}
		if (ObjectUtils.isEmpty(categoryExtId)) {
			return java.util.Collections.emptyList();
		}

		String normalizedTarget = normalizeCategoryExtId(categoryExtId);
		// Keeps each VM once even if it shows up on more than one page, in the order first seen.
		LinkedHashSet<String> vmUuids = new LinkedHashSet<>();
		int pageSize = 100;
		int page = 0;
		int total = Integer.MAX_VALUE;

		try {
			// The total starts at Integer.MAX_VALUE so the first page is always fetched; after
			// that the server's total bounds the loop. For example, with 250 results and a page
			// size of 100, pages 0, 1 and 2 are read. A missing total keeps the previous value, so
			// the scan then ends only on an empty or failed page.
			while (page * pageSize < total) {
				String apiUrl = hostUrl() + vmmBase() + "/ahv/config/vms"
						+ String.format("?$page=%d&$limit=%d", page, pageSize);
				Request request = apeRequests.getRequests(apiUrl);
				try (Response response = okHttpClient.newCall(request).execute()) {
					if (!response.isSuccessful() || ObjectUtils.isEmpty(response.body())) {
						// A failed or empty page ends the scan without an error, and the VMs
						// collected so far are returned.
						break;
					}
					JsonNode json = objectMapper.readTree(response.body().string());
					total = json.path("metadata").path("totalAvailableResults")
							.asInt(total);
					JsonNode dataNode = json.path("data");
					if (!dataNode.isArray() || dataNode.isEmpty()) {
						break;
					}
					for (JsonNode vmNode : dataNode) {
						String vmUuid = vmNode.path("extId").asText(null);
						if (ObjectUtils.isEmpty(vmUuid)) {
							continue;
						}
						if (vmJsonNodeHasCategoryExtId(vmNode, normalizedTarget)) {
							vmUuids.add(vmUuid);
							continue;
						}
						// Verify per VM only when the list payload carries no categories.
						if (!hasCategoriesOnListNode(vmNode) && vmHasCategoryExtId(vmUuid, categoryExtId)) {
							vmUuids.add(vmUuid);
						}
					}
				}
				page++;
			}
		} catch (ApeException e) {
			throw e;
		} catch (Exception e) {
			throw new ApeException(String.format(
					"V4: Failed to list VMs with category extId %s: %s",
					categoryExtId, LogHelper.getCause(e)));
		}

		return new ArrayList<>(vmUuids);
	}

	private boolean hasCategoriesOnListNode(JsonNode vmNode) {
		JsonNode categories = vmNode.path("categories");
		return categories.isArray() && !categories.isEmpty();
	}

	private boolean vmJsonNodeHasCategoryExtId(JsonNode vmNode, String normalizedTargetExtId) {
		JsonNode categories = vmNode.path("categories");
		if (!categories.isArray()) {
			return false;
		}
		for (JsonNode categoryNode : categories) {
			if (normalizedTargetExtId.equals(
					normalizeCategoryExtId(categoryNode.path("extId").asText(null)))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Compares only the part after the last colon, so a prefixed form and a bare form match. For
	 * example, "x:y:abc" and "abc" both become "abc". Null and empty input come back unchanged.
	 */
	private String normalizeCategoryExtId(String extId) {
		if (ObjectUtils.isEmpty(extId)) {
			return extId;
		}
		int colon = extId.lastIndexOf(':');
		return colon >= 0 ? extId.substring(colon + 1) : extId;
	}

	private boolean deleteCategoryValueWithDisassociateV4(String categoryKey, String categoryValue,
			TemplateTask templateTask) throws ApeException {
		// Detaching comes first. If any VM cannot be detached, the category value is kept and
		// false is returned.
		if (!disassociateCategoryFromAppliedEntitiesV4(categoryKey, categoryValue, templateTask)) {
			return false;
		}
		String catExtId = getCategoryExtId(categoryKey, categoryValue);
		// A category that no longer exists counts as deleted.
		return ObjectUtils.isEmpty(catExtId) || deleteCategoryByExtId(catExtId, templateTask);
	}

	private boolean disassociateCategoryFromAppliedEntitiesV4(String categoryKey, String categoryValue,
			TemplateTask templateTask) {
		String catExtId = getCategoryExtId(categoryKey, categoryValue);
		if (ObjectUtils.isEmpty(catExtId)) {
			// No category extId means nothing is applied, which counts as success.
			return true;
		}
		try {
			List<String> vmUuids = getVmUuidsWithCategoryAppliedV4(categoryKey, categoryValue);
			for (String vmUuid : vmUuids) {
				if (ObjectUtils.isEmpty(vmUuid)) {
					templateTask.setErrorMessage(
							"V4: Failed to disassociate category because VM UUID is empty");
					return false;
				}
				VirtualMachine vm = getVirtualMachineById(vmUuid);
				// The VM name is used only for error text and falls back to the UUID when the VM
				// or its name is unavailable.
				String vmName = ObjectUtils.isNotEmpty(vm)
						&& ObjectUtils.isNotEmpty(vm.getStatus())
						&& ObjectUtils.isNotEmpty(vm.getStatus().getName())
						? vm.getStatus().getName()
						: vmUuid;
				VmTask removeTask = disassociateCategoryFromVmV4(vmUuid, vmName, catExtId);
				if (!isTaskSucceeded(removeTask)) {
					templateTask.setErrorMessage(
							ObjectUtils.isNotEmpty(removeTask.getErrorMessage())
									? removeTask.getErrorMessage()
									: "V4: Failed to disassociate category from VM " + vmName);
					return false;
				}
			}
			return true;
		} catch (ApeException e) {
			templateTask.setErrorMessage(e.getMessage());
			return false;
		} catch (Exception e) {
			templateTask.setErrorMessage(String.format(
					"V4: Failed to disassociate category %s/%s from applied entities: %s",
					categoryKey, categoryValue, LogHelper.getCause(e)));
			return false;
		}
	}

	public java.util.List<Template> getAllTemplatesTask() throws ApeException {
		java.util.List<Template> templates = new java.util.ArrayList<>();
		int pageSize = 100;
		int page = 0;
		int total = Integer.MAX_VALUE;

		try {
			String baseUrl = NutanixApiVersion.isV42(nutanixApiVersion)
					? "/api/vmm/v4.2/content/templates"
					: "/api/vmm/v4.0/content/templates";
			while (page * pageSize < total) {
				// Any existing port suffix is stripped before the Prism Central port is appended,
				// so the URL carries it only once.
				String apiUrl = hostUrl().replace(":" + V3Api.PRISM_CENTRAL_PORT, "")
						+ ":" + V3Api.PRISM_CENTRAL_PORT + baseUrl
						+ apeRequests.buildQueryParams(page, pageSize);
				Request request = apeRequests.getRequests(apiUrl);

				try (Response response = okHttpClient.newCall(request).execute()) {
					if (!response.isSuccessful() || !ObjectUtils.isNotEmpty(response.body())) {
						// Unlike the VM category scan, a failed page aborts the whole listing, and
						// the catch below wraps the error again.
						throw new ApeException(formatHttpError("V4 getAllTemplatesTask", response));
					}

					String responsBodyString = response.body().string();
					com.fasterxml.jackson.databind.JsonNode json = objectMapper.readTree(responsBodyString);
					// A missing total becomes 0, so only the first page is read.
					total = json.path("metadata").path("totalAvailableResults").asInt(0);
					com.fasterxml.jackson.databind.JsonNode dataNode = json.path("data");

					if (dataNode.isArray()) {
						java.util.List<Template> batch = objectMapper.readValue(dataNode.toString(),
								new com.fasterxml.jackson.core.type.TypeReference<java.util.List<Template>>() {
								});
						templates.addAll(batch);
					}
				}
				page++;
			}
		} catch (Exception e) {
			throw new ApeException(LogHelper.getCause(e));
		}

		// Enrichment runs after all pages are read. Its failures are only logged, so the listing
		// is still returned.
		populateTemplateStorageAndClusterDetails(templates);
		return templates;
	}

	public Template getTemplateById(String templateId) throws ApeException {
		try {
			String templatePath = NutanixApiVersion.isV42(nutanixApiVersion)
					? "/content/templates/%s"
					: "/content/templates/%s";
			String apiUrl = hostUrl() + vmmBase()
					+ String.format(templatePath, templateId);
			Request request = apeRequests.getRequests(apiUrl);

			try (Response response = okHttpClient.newCall(request).execute()) {
				if (!response.isSuccessful() || !ObjectUtils.isNotEmpty(response.body())) {
					throw new ApeException(formatHttpError("V4 getTemplateById", response));
				}

				com.fasterxml.jackson.databind.JsonNode json = objectMapper.readTree(response.body().string());
				return objectMapper.readValue(json.get("data").toString(), Template.class);
			}
		} catch (ApeException e) {
			throw e;
		} catch (Exception e) {
			throw new ApeException(LogHelper.getCause(e));
		}
	}

	private void populateTemplateStorageAndClusterDetails(java.util.List<Template> templates) {
		if (ObjectUtils.isEmpty(templates)) {
			return;
		}

		try {
			// Containers without an id are skipped, and for a duplicate id the first entry wins.
			// The cluster map below follows the same rules.
			java.util.Map<String, StorageConfig.StorageContainerObject> storageById = getAllStorageContainers()
					.getStorageContainers()
					.stream()
					.filter(sc -> ObjectUtils.isNotEmpty(sc.getId()))
					.collect(java.util.stream.Collectors.toMap(
							StorageConfig.StorageContainerObject::getId,
							java.util.function.Function.identity(),
							(existing, replacement) -> existing));

			java.util.Map<String, String> clusterNameById = getClusters()
					.getClusterInfoList()
					.stream()
					.filter(c -> ObjectUtils.isNotEmpty(c.getClusterId()))
					.collect(java.util.stream.Collectors.toMap(
							ClustersResponse.ClusterInfo::getClusterId,
							ClustersResponse.ClusterInfo::getClusterName,
							(existing, replacement) -> existing));

			for (Template template : templates) {
				enrichTemplateFromDetail(template, storageById, clusterNameById);
			}
		} catch (Exception e) {
			log.warn("V4: Failed to enrich templates with storage/cluster details: {}", LogHelper.getCause(e));
		}
	}

	private void enrichTemplateFromDetail(
			Template template,
			java.util.Map<String, StorageConfig.StorageContainerObject> storageById,
			java.util.Map<String, String> clusterNameById) {
		// Only templates that already have a VM spec are enriched, and each one costs a separate
		// detail request.
		if (ObjectUtils.isEmpty(template) || ObjectUtils.isEmpty(template.getExtId())
				|| template.getTemplateVersionSpec() == null
				|| template.getTemplateVersionSpec().getVmSpec() == null) {
			return;
		}

		try {
			Template templateDetail = getTemplateById(template.getExtId());
			if (templateDetail == null
					|| templateDetail.getTemplateVersionSpec() == null
					|| templateDetail.getTemplateVersionSpec().getVmSpec() == null) {
				return;
			}

			VmSpec detailVmSpec = templateDetail.getTemplateVersionSpec().getVmSpec();
			VmSpec vmSpec = template.getTemplateVersionSpec().getVmSpec();

			// The cluster from the detail view replaces the listed one. A cluster built from the
			// storage container is used only when neither view has one.
			if (detailVmSpec.getCluster() != null) {
				vmSpec.setCluster(detailVmSpec.getCluster());
			}

			String containerExtId = extractPrimaryStorageContainerExtId(detailVmSpec);
			StorageConfig.StorageContainerObject storage = null;
			if (ObjectUtils.isNotEmpty(containerExtId)) {
				storage = storageById.get(containerExtId);
				if (storage != null) {
					vmSpec.setStorageName(storage.getName());
					if (vmSpec.getCluster() == null
							&& (ObjectUtils.isNotEmpty(storage.getClusterId())
							|| ObjectUtils.isNotEmpty(storage.getClusterName()))) {
						VmSpec.ClusterReference clusterRef = new VmSpec.ClusterReference();
						clusterRef.setExtId(storage.getClusterId());
						clusterRef.setName(storage.getClusterName());
						vmSpec.setCluster(clusterRef);
					}
				}
			}

			// The name is resolved in order: the existing name, then the storage container's
			// cluster name, then a lookup by cluster extId.
			resolveClusterName(vmSpec, storage, clusterNameById);
		} catch (Exception e) {
			log.warn("V4: Failed to enrich template {}: {}", template.getExtId(), LogHelper.getCause(e));
		}
	}

	private void resolveClusterName(
			VmSpec vmSpec,
			StorageConfig.StorageContainerObject storage,
			java.util.Map<String, String> clusterNameById) {
		if (vmSpec == null || vmSpec.getCluster() == null) {
			return;
		}
		VmSpec.ClusterReference cluster = vmSpec.getCluster();
		if (ObjectUtils.isNotEmpty(cluster.getName())) {
			return;
		}
		if (storage != null && ObjectUtils.isNotEmpty(storage.getClusterName())) {
			cluster.setName(storage.getClusterName());
			return;
		}
		if (ObjectUtils.isNotEmpty(cluster.getExtId())) {
			String clusterName = clusterNameById.get(cluster.getExtId());
			if (ObjectUtils.isNotEmpty(clusterName)) {
				cluster.setName(clusterName);
			}
		}
	}

	/**
	 * The first disk with a storage container extId is treated as primary; disks without one are
	 * skipped.
	 */
	private String extractPrimaryStorageContainerExtId(VmSpec vmSpec) {
		if (vmSpec == null || ObjectUtils.isEmpty(vmSpec.getDisks())) {
			return null;
		}

		for (VmSpec.Disk disk : vmSpec.getDisks()) {
			if (disk != null
					&& disk.getBackingInfo() != null
					&& disk.getBackingInfo().getStorageContainer() != null) {
				String containerExtId = disk.getBackingInfo().getStorageContainer().getExtId();
				if (ObjectUtils.isNotEmpty(containerExtId)) {
					return containerExtId;
				}
			}
		}
		return null;
	}

	public VmTask powerOnVm(VmTemplateNutanix vmTemplateNutanix, String vmName,
	        String vmUuid, Callable<?> nutanixGuestToolsFunction) {
	    // The task name joins the template name and VM name with "_+_".
	    String dName = vmTemplateNutanix.getName() + "_+_" + vmName;
	    VmTask vmTask = VmTask.builder().vmOperation(VmTask.VmOperation.POWER_ON)
	            .taskIterationCounter(1).name(dName).build();

	    try {
	        if (ObjectUtils.isEmpty(vmUuid)) {
	            // When no UUID is passed, the VM is looked up by template and name.
	            vmUuid = getVirtualMachineUuid(vmTemplateNutanix, vmName, 0, "");
	        }

	        if (ObjectUtils.isEmpty(vmUuid)) {
	            return buildErrorTask(vmTask, dName, "VM");
	        }

	        // The VM's current etag is sent with the power action request.
	        String etag = getVirtualMachineEtagV4Api(vmUuid);
	        String apiUrl = hostUrl() + vmmBase() + String.format("/ahv/config/vms/%s/$actions/power-on", vmUuid);
	        Request request = apeRequests.postRequests(apiUrl, "", etag);

	        try (Response response = okHttpClient.newCall(request).execute()) {
	            if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
	                String taskUuid = extractTaskExtId(response);
	                vmTask = pollAndValidateTask(vmUuid, vmTask, taskUuid);

	                // If the task succeeded, invoke the NGT callback
	                if (vmTask.getTaskStatus().equals(XpeTask.TaskStatus.COMPLETED)
	                        && vmTask.getPrismCentralTaskStatus()
	                                .equals(XpeTask.PrismCentralTaskStatus.SUCCEEDED)) {
	                    if (ObjectUtils.isNotEmpty(nutanixGuestToolsFunction)) {
	                        try {
	                            nutanixGuestToolsFunction.call();
	                        } catch (Exception ngtEx) {
	                            log.warn("V4: NGT post-power-on callback failed for {}: {}",
	                                    dName, LogHelper.getCause(ngtEx));
	                        }
	                    }
	                }
	                return vmTask;
	            }

	            // A non-success response or a missing body is turned into an error task by
	            // handleHttpError.
	            return handleHttpError(response, vmTask);
	        }
	    } catch (Exception e) {
	        // Exceptions become a failed task; this method never throws.
	        return failTask(vmTask, e);
	    }
	}
    public VmTask powerOffVm(VmTemplateNutanix vmTemplateNutanix, String vmName) {
		String dName = vmTemplateNutanix.getName() + "_+_" + vmName;
		VmTask vmTask = VmTask.builder()
				.vmOperation(VmTask.VmOperation.POWER_OFF)
				.taskIterationCounter(1)
				.name(dName)
				.build();

		try {
			// Power-off always resolves the UUID by name, since no UUID can be passed in.
			String vmUuid = getVirtualMachineUuid(vmTemplateNutanix, vmName, 0, "");

			if (ObjectUtils.isEmpty(vmUuid)) {
				return buildErrorTask(vmTask, dName, "VM");
			}

			String etag = getVirtualMachineEtagV4Api(vmUuid);
			String apiUrl = hostUrl() + vmmBase() + String.format("/ahv/config/vms/%s/$actions/power-off", vmUuid);
			Request request = apeRequests.postRequests(apiUrl, "", etag);

			try (Response response = okHttpClient.newCall(request).execute()) {
				if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
					String taskUuid = extractTaskExtId(response);
					return pollAndValidateTask(vmUuid, vmTask, taskUuid);
				}

				return handleHttpError(response, vmTask);
			}
		} catch (Exception e) {
			// Exceptions become a failed task, as with power-on.
			return failTask(vmTask, e);
		}
	}

}

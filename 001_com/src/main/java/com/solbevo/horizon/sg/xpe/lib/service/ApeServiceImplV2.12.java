package com.solbevo.horizon.sg.xpe.lib.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solbevo.horizon.sg.xpe.lib.cache.VirtualMachineCache;
import com.solbevo.horizon.sg.xpe.lib.config.ApeRequests;
import com.solbevo.horizon.sg.xpe.lib.config.ConnectionManager;
import com.solbevo.horizon.sg.xpe.lib.config.CustomObjectMapper;
import com.solbevo.horizon.sg.xpe.lib.exceptions.ApeException;
import com.solbevo.horizon.sg.xpe.lib.model.CategoryQuery;
import com.solbevo.horizon.sg.xpe.lib.model.CategoryResult;
import com.solbevo.horizon.sg.xpe.lib.task.TaskManager;
import com.solbevo.horizon.sg.xpe.lib.utils.Constants;
import com.solbevo.horizon.sg.xpe.lib.utils.V3Api;
import com.solbevo.horizon.sg.xpe.model.Snapshot.Snapshots;
import com.solbevo.horizon.sg.xpe.model.Storages.Storage;
import com.solbevo.horizon.sg.xpe.model.Template.Template;
import com.solbevo.horizon.sg.xpe.model.Template.VmSpec;
import com.solbevo.horizon.sg.xpe.model.TemplateTask;
import com.solbevo.horizon.sg.xpe.model.VmTask;
import com.solbevo.horizon.sg.xpe.model.XpeTask;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.VmTemplateNutanix;
import com.vmware.vwsa.utils.LogHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * <p>
 * This class represents the default implementation of the APE API service
 * methods.
 * </p>
 */
@Slf4j
public class ApeServiceImplV2 implements ApeServiceV2 {
	private final OkHttpClient okHttpClient;
	private final ApeRequests apeRequests;
	private final TaskManager taskManager;
	private final ConnectionManager connectionManager;
	private final VirtualMachineCache virtualMachineCache;
	ObjectMapper objectMapper = CustomObjectMapper.getInstance();

	public String getVirtualMachineUuid(VmTemplateNutanix vmTemplateNutanix, String vmName,
										Integer valuesOffset, String prismVmUuid)
	{
		try
		{
			// This key is the template name, "_+_" and the VM name. The loop below writes entries
			// with the same format, so both must stay in step.
			String templateVmName = vmTemplateNutanix.getName() + "_+_" + vmName;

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
			// This matches VMs tagged with the category whose key is the template id and whose
			// value is the template name.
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
				// On a failed or empty response the caller's prismVmUuid comes back unchanged, so
				// the caller's value acts as the fallback.
				if (!(response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())))
				{
					String errorMessage = String.format("Request to fetch template was not successful. Response Code: %s, Response Message: %s, Response Body: %s",
							response.code(), response.message(), response.body() != null ?
									response.body().string() : "null");

					log.error(errorMessage);

					return prismVmUuid;
				}

				JsonNode json = objectMapper.readTree(response.body().string());

				List<CategoryResult.Result> categoryResult = new ArrayList<>();

				// Paging ends when a page has no first result. Then categoryResult stays empty, no
				// further call is made, and prismVmUuid is returned.
				if (ObjectUtils.isNotEmpty(json.get("results").get(0))) {

					json.get("results").forEach((jsonNode -> {
						CategoryResult.Result tempResult = null;
						try {
							// A lambda cannot throw the checked exception, so it is rethrown
							// unchecked. The outer catch still turns it into an ApeException.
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
								// The target key is checked before each insert, so every VM on the
								// page is cached until the target appears. If the target is the
								// last entry on the page, the loop ends without returning and the
								// recursive call below finds it in the cache on its first check.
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
			// Every failure in the lookup, including failures from deeper pages, surfaces as an
			// ApeException.
			throw new ApeException(LogHelper.getCause(e), e);
		}

		return prismVmUuid;
	}

	public VmTask createVmErrorTaskResponse(VmTask vmTask, String entityName, String entity) {
		String errorMessage = String.format("Could not find %s %s on Prism Central", entity, entityName);
		log.error("ERROR : {}", errorMessage);
		vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED).setTaskStatus(XpeTask.TaskStatus.COMPLETED)
				.setErrorMessage(errorMessage);
		return vmTask;
	}

	public VmTask pollAndValidateTask(String vmUuid, VmTask vmTask, String taskUuid) {
		vmTask.setId(vmUuid).setSnapshot(Snapshots.Snapshot.builder().build())
				.setTaskStatus(XpeTask.TaskStatus.RUNNING).setTaskUuid(taskUuid);

		log.info("Successfully started {} for VM {} with VM Uuid {} || Task Id {}", vmTask.getVmOperation(), vmTask.getName(), vmUuid, taskUuid);

		// The task is stored under its uuid before polling, so taskPoller can find it, and so the
		// status read back afterwards is taskPoller's result.
		taskManager.updateTask(taskUuid, vmTask);

		taskPoller(taskUuid);

		// The returned object is the one held by the task manager, which may differ from vmTask.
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

		// The task is removed whatever its outcome, so it cannot be looked up after this method
		// returns.
		taskManager.removeTask(vmTask.getTaskUuid());

		return returnedVmTask;
	}

	private String buildAndLogError(String id, String operationType, Response response)
			throws IOException {
		// The body is read here once and reused for both the message and the log, since an OkHttp
		// body can be consumed only once.
		String body       = response.body() != null ? response.body().string() : "null";
		// When the reason phrase is empty, as with HTTP/2, a message is built from the status code
		// and the error body instead.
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
	 * Only the first entry of data.error is used. For
	 * {"data":{"error":[{"code":"X1","errorGroup":"G","message":"m"}]}} with status 400, the
	 * caller gets "HTTP 400 - X1 G - m". Any parse failure yields "", which leaves just "HTTP
	 * 400".
	 */
	private String extractErrorMessageFromBody(String body) {
		try {
			JsonNode errorNode = objectMapper.readTree(body).path("data").path("error");
			if (!errorNode.isArray() || errorNode.isEmpty()) {
				return "";
			}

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

	public String getExceptionMessage(Response response, TemplateTask templateTask) throws IOException{
		return buildAndLogError(templateTask.getTaskUuid(), templateTask.getTemplateOperation().toString(), response);
	}

	public String getExceptionMessage(Response response, VmTask vmTask) throws IOException{
		log.error("Error while processing Vm Operation: {}, VM Task: {} for Vm: {}, Vm Id : {}",
																vmTask.getVmOperation(), vmTask.getTaskUuid(), vmTask.getName(), vmTask.getId());
		return buildAndLogError(vmTask.getTaskUuid(), vmTask.getVmOperation().toString(), response);
	}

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

		// The stack trace is logged only at trace level. The caller receives only the message and
		// cause.
		log.trace("{} : Stack Trace: {}", errorMessage, ExceptionUtils.getStackTrace(e));

		return errorMessage;
	}

	/**
	 * Precedence: the task's own error message first, then the exception message, then the cause
	 * from LogHelper.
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

	public ApeException handleErrorMessage(Response response, VmTask vmTask) throws IOException {
		String errorMessage = getExceptionMessage(response, vmTask);
		return createErrorResponse(errorMessage, vmTask);
	}

	/**
	 * This method never returns normally. It marks the task FAILED and COMPLETED and then throws,
	 * so handleErrorMessage also always throws.
	 */
	public ApeException createErrorResponse(String errorMessage, VmTask vmTask) throws ApeException {
		vmTask.setErrorMessage(errorMessage);
		vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED).setTaskStatus(XpeTask.TaskStatus.COMPLETED);

		throw new ApeException(errorMessage, vmTask);
	}

	private static void sleepUninterruptibly(long millis, String operation) throws ApeException {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// The interrupt flag is restored before throwing, so code further up still sees the
			// interrupt.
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
			List<Storage> storages = getStorageContainers().getData();
			// Storages without an id are dropped. When ids repeat, the first storage wins.
			Map<String, Storage> storageMap = storages.stream()
					.filter(s -> ObjectUtils.isNotEmpty(s.getId()))
					.collect(Collectors.toMap(
							Storage::getId,
							Function.identity(),
							(a, b) -> a
					));

			// A failure while building either map skips enrichment for every template. A failure
			// inside the loop skips only that template.
			Map<String, String> clusterNameById = getAllClusters().getEntities().stream()
					.filter(e -> e.getMetadata() != null && ObjectUtils.isNotEmpty(e.getMetadata().getUuid()))
					.collect(Collectors.toMap(
							e -> e.getMetadata().getUuid(),
							e -> e.getStatus().getName(),
							(a, b) -> a
					));

			for (Template template : templates) {
				try {
					Template templateFull = getTemplateById(template.getExtId());
					// A template is left unchanged if either the full definition or the listed
					// template lacks a VmSpec.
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
						// The cluster is copied before resolveClusterName runs, so name resolution
						// works on the full template's reference.
						vmSpec.setCluster(detailVmSpec.getCluster());
					}

					// Extract storage container from disks[0].backingInfo
					VmSpec.Disk[] disks = detailVmSpec.getDisks();
					Storage templateStorage = null;
					// Only the first disk's storage container is consulted. An id not found in
					// storageMap leaves the storage name and capacity unset.
					if (ObjectUtils.isNotEmpty(disks)
							&& disks[0].getBackingInfo() != null
							&& disks[0].getBackingInfo().getStorageContainer() != null) {
						VmSpec.DiskStorageContainer sc = disks[0].getBackingInfo().getStorageContainer();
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
					log.warn("Failed to enrich template {}: {}", template.getExtId(), e.getMessage());
				}
			}
		} catch (Exception e) {
			log.warn("Failed to enrich templates with storage/cluster details: {}", e.getMessage());
		}
	}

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
				String clusterName = clusterNameById.get(cluster.getExtId());
				if (ObjectUtils.isNotEmpty(clusterName)) {
					cluster.setName(clusterName);
				}
			}
			return;
		}
	}


}

package com.solbevo.horizon.sg.xpe.lib.service;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.solbevo.horizon.sg.xpe.lib.cache.VirtualMachineCache;
import com.solbevo.horizon.sg.xpe.lib.config.ApeRequests;
import com.solbevo.horizon.sg.xpe.lib.config.ConnectionManager;
import com.solbevo.horizon.sg.xpe.lib.config.CustomObjectMapper;
import com.solbevo.horizon.sg.xpe.lib.exceptions.ApeException;
import com.solbevo.horizon.sg.xpe.lib.model.V4.NicConfig;
import com.solbevo.horizon.sg.xpe.lib.model.V4.Resources;
import com.solbevo.horizon.sg.xpe.lib.model.V4.V4Customization;
import com.solbevo.horizon.sg.xpe.lib.model.V4.V4TemplateVM;
import com.solbevo.horizon.sg.xpe.lib.utils.FileProcessor;
import com.solbevo.horizon.sg.xpe.lib.utils.V3Api;
import com.solbevo.horizon.sg.xpe.model.ListResponseV4;
import com.solbevo.horizon.sg.xpe.model.NutanixVmCustomization;
import com.solbevo.horizon.sg.xpe.model.Storages.Storage;
import com.solbevo.horizon.sg.xpe.model.VirtualMachine.Clone.GuestCustomization;
import com.solbevo.horizon.sg.xpe.model.VirtualMachine.VirtualMachine;
import com.solbevo.horizon.sg.xpe.model.VmTask;
import com.solbevo.horizon.sg.xpe.model.XpeTask;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.ImageConfigNutanix;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.NetworkConfigNutanix;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.ProviderConfigNutanix;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.ResourceContainerConfigNutanix;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.SubnetConfigNutanix;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.VmTemplateNutanix;
import com.vmware.vwsa.utils.LogHelper;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApeServiceImplV2 implements ApeServiceV2 {
	private static final Logger log = LoggerFactory.getLogger(ApeServiceImplV2.class);
	private final OkHttpClient okHttpClient;
	private final ApeRequests apeRequests;
	private final ConnectionManager connectionManager;
	private final FileProcessor fileProcessor;
	private final VirtualMachineCache virtualMachineCache;

	ObjectMapper objectMapper = CustomObjectMapper.getInstance();

	// Maps the internal parent VM key (template and cluster scope) to the internal parent VM UUID.
	private final Cache<String, String> internalParentVmCacheByKey = Caffeine.newBuilder()
			.maximumSize(1000)
			.build();

	/**
	 * Returns null when the template has no primary UUID. Otherwise it returns the cached parent
	 * VM UUID for the template and cluster scope key, and only on a cache miss resolves it again,
	 * storing the result.
	 */
	private String getInternalParentVmUuidFromCacheOrPrism(VmTemplateNutanix sourceTemplate)
			throws ApeException {
		String primaryTemplateUuid = getPrimaryTemplateUuid(sourceTemplate);
		if (ObjectUtils.isEmpty(primaryTemplateUuid)) {
			return null;
		}

		String clusterScope = getClusterScopeFromTemplate(sourceTemplate);
		String key = getInternalParentVmKey(primaryTemplateUuid, clusterScope);

		String internalParentVmUuid = internalParentVmCacheByKey.getIfPresent(key);
		if (ObjectUtils.isNotEmpty(internalParentVmUuid)) {
			return internalParentVmUuid;
		}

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
			log.warn("Failed to resolve internal parent VM mapping for template {}: {}",
					sourceTemplate != null ? sourceTemplate.getId() : null, LogHelper.getCause(e));
			return null;
		}
		// An empty UUID means no mapping was found, so the caller keeps the original source
		// template.
		if (ObjectUtils.isEmpty(internalParentVmUuid)) {
			return null;
		}
		return buildCloneSourceTemplate(sourceTemplate, internalParentVmUuid);
	}

	private VmTemplateNutanix buildCloneSourceTemplate(VmTemplateNutanix sourceTemplate,
			String parentVmUuid) {
		VmTemplateNutanix cloneSourceTemplate = new VmTemplateNutanix();
		cloneSourceTemplate.setId(sourceTemplate.getId());
		cloneSourceTemplate.setOrgId(sourceTemplate.getOrgId());
		cloneSourceTemplate.setName(sourceTemplate.getName());
		// These casts throw ClassCastException if the template holds other provider, container or
		// network types.
		cloneSourceTemplate.setProvider((ProviderConfigNutanix) sourceTemplate.getProvider());
		cloneSourceTemplate.setContainer((ResourceContainerConfigNutanix) sourceTemplate.getContainer());
		cloneSourceTemplate.setNetwork((NetworkConfigNutanix) sourceTemplate.getNetwork());
		cloneSourceTemplate.setVmSpec(sourceTemplate.getVmSpec());

		ImageConfigNutanix imageConfigNutanix = new ImageConfigNutanix();
		// The image ID points at the internal parent VM instead of the template. The version ID is
		// copied from the source image when one exists.
		imageConfigNutanix.setId(parentVmUuid);
		if (ObjectUtils.isNotEmpty(sourceTemplate.getImage())) {
			imageConfigNutanix.setVersionId(sourceTemplate.getImage().getVersionId());
		}
		cloneSourceTemplate.setImage(imageConfigNutanix);
		return cloneSourceTemplate;
	}

	private void registerInternalParentVmMapping(String templateId, String clusterScope,
			String internalParentVmUuid) {
		// Any empty part skips the write, so the cache never holds an empty value or a partial
		// key.
		if (ObjectUtils.isEmpty(templateId) || ObjectUtils.isEmpty(clusterScope)
				|| ObjectUtils.isEmpty(internalParentVmUuid)) {
			return;
		}
		internalParentVmCacheByKey.put(getInternalParentVmKey(templateId, clusterScope),
				internalParentVmUuid);
	}

	private void unregisterTemplateMapping(String templateId, String clusterScope) {
		if (ObjectUtils.isEmpty(templateId) || ObjectUtils.isEmpty(clusterScope)) {
			return;
		}
		String key = getInternalParentVmKey(templateId, clusterScope);
		internalParentVmCacheByKey.invalidate(key);
		// Clears both the parent VM mapping and the VirtualMachineCache entry stored under the
		// same key, so neither lookup keeps a stale UUID.
		virtualMachineCache.removeTemplateVmId(key);
	}

	/**
	 * Prefers the cluster reference and falls back to the container name. A key built here matches
	 * one built by getClusterScopeFromVm only when both produce the same string.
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
		// Fallback scope when the template has no container, or the container has neither a
		// cluster reference nor a name. Templates with no cluster information therefore all share
		// this one key per template UUID.
		return "__default_cluster__";
	}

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

	@Override
	public VmTask deployVirtualMachineTask(VmTemplateNutanix vmTemplateNutanix,
										   NutanixVmCustomization nutanixVmCustomization) throws ApeException {
		try {
			if (ObjectUtils.isNotEmpty(connectionManager.getConnectionConfig())) {
				// Key for the template VM cache and for cleanup. For example, template "win10"
				// with VM ID "vm-01" gives "win10_+_vm-01".
				String dTemplateVmName = vmTemplateNutanix.getName() + "_+_" + nutanixVmCustomization.getVmId();
				String vmName = nutanixVmCustomization.getVmId();
				VmTask deployVmTask = deployVm(vmTemplateNutanix, nutanixVmCustomization);
				if (deployVmTask.getTaskStatus().equals(XpeTask.TaskStatus.COMPLETED) &&
						deployVmTask.getPrismCentralTaskStatus().equals(XpeTask.PrismCentralTaskStatus.SUCCEEDED)
				) {
					// A null callback means power-on runs without the NGT installation step.
					Callable<VmTask> ngtCallback = shouldSkipNgtForHcs()
						? null
						: () -> installNGTTask(nutanixVmCustomization.getVmId(), deployVmTask.getId(),
								vmTemplateNutanix.getId(), vmTemplateNutanix.getName());
					VmTask powerOnTask = powerOnVm(vmTemplateNutanix, vmName, deployVmTask.getId(), ngtCallback);
					// Once deploy, Power ON (and install NGT unless skipped for HCS) completes then Add to category
					if (powerOnTask.getTaskStatus().equals(XpeTask.TaskStatus.COMPLETED) &&
							powerOnTask.getPrismCentralTaskStatus().equals(XpeTask.PrismCentralTaskStatus.SUCCEEDED)) {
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
							// The VM is recorded in the cache only after deploy, power-on and
							// category assignment have all succeeded.
							virtualMachineCache.setTemplateVmId(dTemplateVmName, deployVmTask.getId());
							return deployVmTask;
						}
						// We reach this only when there has been a failure while adding VM to category
						log.error("Failed to add VM {} to category after deploy/power-on in HCS path. Error: {}",
								dTemplateVmName, categoryTask.getErrorMessage());
						// The VM is deleted before throwing. The catch below turns this exception
						// into a failed DEPLOY_VM task carrying the category error message.
						deleteVm(dTemplateVmName, deployVmTask.getId());
						throw new ApeException(categoryTask.getErrorMessage(), categoryTask);
					} else {
						// We reach this else block only when there has been a power on request failure
						log.error("Deploy VM Failed, so deleting the VM {} with Template Name {}. Error: {}",
								dTemplateVmName, vmTemplateNutanix.getName(), powerOnTask.getErrorMessage());
						// After a failed power-on the VM is deleted, and the power-on task itself
						// is returned as the failure result.
						deleteVm(dTemplateVmName, deployVmTask.getId());
					}
					return powerOnTask;
				}
				// A failed deploy is returned as is, with no cleanup, since no VM was confirmed.
				return deployVmTask;
			} else {
				// COMPLETED means the task has finished. The outcome is carried in the Prism
				// Central status.
				return VmTask.builder().taskStatus(XpeTask.TaskStatus.COMPLETED)
						.prismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
						.errorMessage("Prism Central Connection Failed")
						.vmOperation(VmTask.VmOperation.DEPLOY_VM)
						.build();
			}
		} catch (ApeException e) {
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
		try {
			if (!ObjectUtils.isNotEmpty(connectionManager.getConnectionConfig())) {
				throw new ApeException("Prism Central Connection Failed");
			}

			String dTemplateVmName = vmTemplateNutanix.getName() + "_+_" + nutanixVmCustomization.getVmId();
			String vmName = nutanixVmCustomization.getVmId();

			VmTask deployVmTask = deployVm(vmTemplateNutanix, nutanixVmCustomization);
			// Only a fully successful deploy continues on to category assignment. This flow never
			// powers the VM on.
			if (!deployVmTask.getTaskStatus().equals(XpeTask.TaskStatus.COMPLETED)
					|| !deployVmTask.getPrismCentralTaskStatus().equals(XpeTask.PrismCentralTaskStatus.SUCCEEDED)) {
				return deployVmTask;
			}

			// Handling the response - For H8 - Once deploy is completed then Add to category
			VmTask categoryTask = addVMToCategory(vmName, deployVmTask.getId(),
					vmTemplateNutanix.getId(), vmTemplateNutanix.getName());
			if (!categoryTask.getTaskStatus().equals(XpeTask.TaskStatus.COMPLETED)
					|| !categoryTask.getPrismCentralTaskStatus().equals(XpeTask.PrismCentralTaskStatus.SUCCEEDED)) {
				log.error("Failed to add VM {} with Template Name {} to category. Error: {}",
						dTemplateVmName, vmTemplateNutanix.getName(), categoryTask.getErrorMessage());
				deleteVm(dTemplateVmName, deployVmTask.getId());
				throw new ApeException(categoryTask.getErrorMessage(), categoryTask);
			}

			virtualMachineCache.setTemplateVmId(dTemplateVmName, deployVmTask.getId());
			return deployVmTask;
		} catch (ApeException e) {
			// Returns whatever task the exception carries. For a category failure that is the
			// category task.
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
				// Only the raw deploy runs here. Failures are returned as a COMPLETED/FAILED task,
				// not thrown.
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
			// The result is discarded. Any exception from this lookup aborts the deploy and is
			// reported as a failed task.
			getTemplateById(vmTemplateNutanix.getImage().getId());
			String vmName = nutanixVmCustomization.getVmId();
			String vmId = nutanixVmCustomization.getVmId();
			V4Customization v4Customization = null;
			new GuestCustomization();

			if (!ObjectUtils.isEmpty(nutanixVmCustomization.getCloudInit())) {
				// Placeholders in the user data are filled for this VM ID before the script is
				// Base64-encoded as UTF-8.
				String customScript = fileProcessor.replaceValuesInFile(vmId, nutanixVmCustomization.getCloudInit().getUser_data());
				String encodedUserData = Base64.getEncoder().encodeToString(customScript.getBytes(StandardCharsets.UTF_8));

				V4Customization.V4CloudInit cloudInit = new V4Customization.V4CloudInit();
				cloudInit.setValue(encodedUserData);

				V4Customization.V4CloudInitConfig cloudInitConfig = new V4Customization.V4CloudInitConfig();
				cloudInitConfig.setCloudInitScript(cloudInit);
				cloudInitConfig.setMetadata(buildCloudInitMetadata(vmId, vmName));

				v4Customization = new V4Customization();
				v4Customization.setConfig(cloudInitConfig);
			}

			Resources resources = Resources.builder()
					.name(vmName)
					.numThreadsPerCore(vmTemplateNutanix.getVmSpec().getNumThreadsPerCore())
					.numCoresPerSocket(vmTemplateNutanix.getVmSpec().getNumVcpusPerSocket())
					.numSockets(vmTemplateNutanix.getVmSpec().getNumSockets())
					.memorySizeBytes(vmTemplateNutanix.getVmSpec().getMemorySizeMib() * 1024L * 1024L)
					.build();

			NetworkConfigNutanix network = vmTemplateNutanix.getNetwork();
			// A null network or null subnet list leaves NICs unset, so the template's own NICs
			// apply. An empty but non-null list still takes the else branch and sets an empty NIC
			// list.
			boolean useParentImgNetwork = network == null || network.getSubnets() == null;

			if (useParentImgNetwork) {
				log.debug("Network configuration not provided. using parent image network settings.");
			} else {
				List<NicConfig> nicResourcesList = new ArrayList<>();
				for (SubnetConfigNutanix subnetConfigNutanix : network.getSubnets()) {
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
			virtualMachine.setClusterReference(vmTemplateNutanix.getContainer().getClusterReference());
			virtualMachine.setVersionId(vmTemplateNutanix.getImage().getVersionId());
			Map<String, Resources> overrideVmConfigMap = new HashMap<>();
			// Exactly one VM is deployed, so its overrides go under index "0".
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
					// The task reference in "data.extId" is split on ':' and only the part after
					// the first colon is kept. For example, "prefix:1234" gives "1234". A missing
					// colon or a missing "data" node throws, which the catch below turns into a
					// failed task.
					String taskUuid = jsonNode.get("data").get("extId").asText().split(":")[1];
					return pollAndValidateTask("", vmTask, taskUuid);
				} else {
					throw handleErrorMessage(response, vmTask);
				}
			} catch (Exception e) {
				// Every failure, including HTTP errors raised through handleErrorMessage, becomes
				// a returned task marked COMPLETED/FAILED. Callers must check the statuses, not
				// rely on an exception.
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

}

package com.solbevo.horizon.sg.xpe.lib.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solbevo.horizon.sg.xpe.lib.config.ApeRequests;
import com.solbevo.horizon.sg.xpe.lib.config.CustomObjectMapper;
import com.solbevo.horizon.sg.xpe.lib.exceptions.ApeException;
import com.solbevo.horizon.sg.xpe.model.CustomResponse.GpuProfileDetail;
import com.solbevo.horizon.sg.xpe.model.CustomResponse.GpuProfileInfo;
import com.solbevo.horizon.sg.xpe.model.CustomResponse.GpuProfilesResponse;
import com.solbevo.horizon.sg.xpe.model.Snapshot.Snapshots;
import com.solbevo.horizon.sg.xpe.model.Snapshot.VmRecoveryPoints;
import com.solbevo.horizon.sg.xpe.model.VmTask;
import com.solbevo.horizon.sg.xpe.model.XpeTask;
import com.vmware.horizon.sg.clouddriver.impl.nutanix.model.VmTemplateNutanix;
import com.vmware.vwsa.utils.LogHelper;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.ObjectUtils;

@Slf4j
public class ApeServiceImplV4 {

  private final OkHttpClient okHttpClient;
  private final ApeRequests apeRequests;
  ObjectMapper objectMapper = CustomObjectMapper.getInstance();

  /** Snapshot name used for revert recovery points. */
  private static final String REVERT_RECOVERY_POINT_NAME = "Revert-Recoverypoint";

  /**
   * Holder for a v4 VM GET result that keeps the ETag header alongside
   * the parsed data, for updates that send it as If-Match.
   */
  private static final class VmGetResult {
      /**
       * data holds the parsed VM body, and etag may be empty when the server sent no ETag header.
       */
      private final JsonNode data;
      private final String etag;
      private VmGetResult(JsonNode data, String etag) {
          this.data = data;
          this.etag = etag;
      }
  }

  /**
   * Delete the snapshot named "Revert-Recoverypoint" attached to a VM.
   *
   * <p>The recovery point is matched by {@code revertRpId} when given, otherwise by the
   * VM UUID of its first VM recovery point, among those returned by
   * {@link #getRecoveryPointsAttachedToVm(String)}.</p>
   */
  private VmTask deleteRevertRecoveryPoint(String vmUuid, String vmName, String revertRpId, String dName) throws ApeException {
      VmTask vmTask = VmTask.builder()
              .vmOperation(VmTask.VmOperation.DELETE_SNAPSHOT)
              .taskIterationCounter(1)
              .name(dName)
              .build();

      try {
          Snapshots found = getRecoveryPointsAttachedToVm(vmUuid);

          // This only logs. An empty list falls through to the not-found branch below, which fails
          // the task.
          if (ObjectUtils.isEmpty(found.getSnapshotList())) {
              log.info("V4: No Revert-Recoverypoint snapshots found for VM {} with VM Uuid {}", vmName, vmUuid);
          }

          String snapshotId = null;
          if (ObjectUtils.isNotEmpty(found.getSnapshotList())) {
              for (Snapshots.Snapshot s : found.getSnapshotList()) {
                  if (!REVERT_RECOVERY_POINT_NAME.equals(s.getName())) continue;
                  if (s.getVmRecoveryPoints() == null || s.getVmRecoveryPoints().isEmpty()) continue;

                  // Only the first VM recovery point of each snapshot is inspected.
                  VmRecoveryPoints.VmRecoveryPoint vmRp = s.getVmRecoveryPoints().get(0);
                  // When revertRpId is given, only the extId of the first VM recovery point is
                  // compared, and vmUuid is ignored. When revertRpId is null, the match is on that
                  // recovery point's vmExtId instead.
                  boolean matches = (revertRpId != null && revertRpId.equals(vmRp.getExtId()))
                              || (revertRpId == null && vmUuid != null && vmUuid.equals(vmRp.getVmExtId()));
                  if (matches) {
                      snapshotId = s.getExtId();
                      log.info("V4: Found Revert-Recoverypoint {} for VM {} (matched by {})",
                              snapshotId, vmName, revertRpId != null ? "extId" : "vmExtId");
                      // The first matching snapshot wins, and any later ones with the same name
                      // are left untouched.
                      break;
                  }
              }
          }


          // When nothing matches, no delete request is sent. The task is still marked COMPLETED,
          // with a FAILED Prism Central status.
          if (ObjectUtils.isEmpty(snapshotId)) {
              log.info("V4: Revert-Recoverypoint not found for VM {} (revertRpId={}, vmUuid={})", vmName, revertRpId, vmUuid);
              vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                      .setTaskStatus(XpeTask.TaskStatus.COMPLETED);
              vmTask.setErrorMessage(String.format("V4: Revert-Recoverypoint not found for VM %s with VM Uuid %s", vmName, vmUuid));
              return vmTask;
          }

          log.info("V4: Deleting Revert-Recoverypoint {} for VM {}", snapshotId, vmName);
          return deleteRecoveryPoint(snapshotId, vmTask, vmName, vmUuid);

      } catch (Exception e) {
          vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                  .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                  .setErrorMessage(resolveTaskErrorMessage(e, vmTask));
          return vmTask;
      }
  }

  /**
   * Delete a snapshot task
   */
  public VmTask deleteSnapshotTask(VmTemplateNutanix vmTemplateNutanix, String vmName) throws ApeException {
      // The task name is the template name and VM name joined by "_+_", for example "tpl_+_vm01".
      String dName = vmTemplateNutanix.getName() + "_+_" + vmName;
      VmTask vmTask = VmTask.builder()
              .vmOperation(VmTask.VmOperation.DELETE_SNAPSHOT)
              .taskIterationCounter(1)
              .name(dName)
              .build();

      try {
          String vmUuid = getVirtualMachineUuid(vmTemplateNutanix, vmName, 0, "");

          // If the VM cannot be resolved by name, an error task is returned and nothing is
          // deleted.
          if (ObjectUtils.isEmpty(vmUuid)) {
              return buildErrorTask(vmTask, dName, "VM");
          }

          return deleteSnapshotsForUuid(vmTask, vmName, vmUuid);
      } catch (Exception e) {
          vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                  .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                  .setErrorMessage(resolveTaskErrorMessage(e, vmTask));
          return vmTask;
      }
  }

  /**
   * Delete a snapshot task using an already-known VM UUID.
   * This avoids looking up the VM by name.
   */
  public VmTask deleteSnapshotTaskByGivenUuid(VmTemplateNutanix vmTemplateNutanix, String vmName, String vmUuid){
      String dName = vmTemplateNutanix.getName() + "_+_" + vmName;
      VmTask vmTask = VmTask.builder()
              .vmOperation(VmTask.VmOperation.DELETE_SNAPSHOT)
              .taskIterationCounter(1)
              .name(dName)
              .id(vmUuid)
              .build();

      // A null result ends the call here, returning vmTask as requireVmByGivenUuid left it. This
      // lookup sits outside the try block below.
      VmGetResult vmGet = requireVmByGivenUuid(vmTask, vmName, vmUuid, false, "delete snapshots");
      if (vmGet == null) {
          return vmTask;
      }

      try {
          return deleteSnapshotsForUuid(vmTask, vmName, vmUuid);
      } catch (Exception e) {
          vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                  .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                  .setErrorMessage(resolveTaskErrorMessage(e, vmTask));
          return vmTask;
      }
  }

  private VmTask deleteSnapshotsForUuid(VmTask vmTask, String vmName, String vmUuid) throws ApeException {
      Snapshots snapshots = getAllSnapshotsForVM(vmUuid);

      int failed = 0;
      if (ObjectUtils.isNotEmpty(snapshots.getSnapshotList())) {
          for (Snapshots.Snapshot snap : snapshots.getSnapshotList()) {
              // The same vmTask instance is passed to every delete, so each call can overwrite the
              // status and error message left by the previous one. The aggregate below sets the
              // final status.
              VmTask del = deleteRecoveryPoint(snap.getExtId(), vmTask, vmName, vmUuid);
              // A delete counts as failed if it did not reach COMPLETED or if Prism Central
              // reported FAILED.
              if (!XpeTask.TaskStatus.COMPLETED.equals(del.getTaskStatus())
                      || XpeTask.PrismCentralTaskStatus.FAILED.equals(del.getPrismCentralTaskStatus())) {
                  failed++;
              }
          }
      }

      // Aggregate: return FAILED task if any individual recovery-point delete failed or errored.
      if (failed == 0) {
          vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED)
                  .setTaskStatus(XpeTask.TaskStatus.COMPLETED);
          return vmTask;
      }

      vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
            .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
            .setErrorMessage(resolveTaskErrorMessage(
                    "Failed to delete " + failed + " snapshots for VM " + vmName, vmTask));
      return vmTask;
  }

  /**
   * Delete a specific recovery point (snapshot)
   */
  public VmTask deleteRecoveryPoint(String snapshotId, VmTask vmTask, String vmName, String vmUuid) throws ApeException {
      try {
          String apiUrl = hostUrl() + dataProtectionBase() + String.format("/config/recovery-points/%s", snapshotId);
          Request request = apeRequests.deleteRequests(apiUrl);

          // try-with-resources closes the response, including its body, on every path.
          try (Response response = executeRequestWithRetry(request, "V4 deleteRecoveryPoint " + snapshotId, 0, 5)) {
              // Success also requires a non-empty body, because the task id to poll is read from
              // it. Anything else goes to handleHttpError.
              if (response.isSuccessful() && ObjectUtils.isNotEmpty(response.body())) {
                  String taskUuid = extractTaskExtId(response);
                  return pollAndValidateTask(vmUuid, vmTask, taskUuid);
              } else {
                  return handleHttpError(response, vmTask);
              }
          }
      } catch (Exception e) {
          vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.FAILED)
                  .setTaskStatus(XpeTask.TaskStatus.COMPLETED)
                  .setErrorMessage(resolveTaskErrorMessage(e, vmTask));
          return vmTask;
      }
  }

  /** Update VTPM setting, enabling or disabling it based on the expected state. */
   public VmTask updateVtpm(VmTemplateNutanix vmTemplateNutanix, String vmName, Boolean expectedState)  throws ApeException{
       String dName = vmTemplateNutanix.getName() + "_+_" + vmName;
       VmTask vmTask = VmTask.builder()
               .vmOperation(VmTask.VmOperation.UPDATE_VTPM)
               .taskIterationCounter(1)
               .name(dName)
               .build();

       try {
           String vmUuid = getVirtualMachineUuid(vmTemplateNutanix, vmName, 0, "");
           if (ObjectUtils.isEmpty(vmUuid)) {
               return buildErrorTask(vmTask, dName, "VM");
           }

           VmGetResult vmGet = fetchVirtualMachineV4WithRetry(vmUuid);

           JsonNode dataNode = vmGet.data;
           boolean currentVtpm = dataNode.path("vtpmConfig").path("isVtpmEnabled").asBoolean(false);
           // expectedState is unboxed here, so a null value throws. The catch below then turns
           // that into a failed task. A missing vtpmConfig is read as disabled.
           if (currentVtpm == expectedState) {
               log.info("V4: vTPM already {} for VM {}", expectedState, dName);
               vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED)
                       .setTaskStatus(XpeTask.TaskStatus.COMPLETED);
               return vmTask;
           }

           // The If-Match value comes from a separate ETag request, not from vmGet.etag.
           String etag = getVirtualMachineEtagV4Api(vmUuid);

           Map<String, Object> updateBody = new LinkedHashMap<>();
           Map<String, Object> existing = objectMapper.convertValue(dataNode,
                   new TypeReference<Map<String, Object>>() {});
           // The PUT sends the full current VM document with only vtpmConfig replaced. Because the
           // new vtpmConfig map holds only isVtpmEnabled, any other keys the server returned under
           // vtpmConfig are not sent back.
           updateBody.putAll(existing);

           Map<String, Object> vtpmConfig = new LinkedHashMap<>();
           vtpmConfig.put("isVtpmEnabled", expectedState);
           updateBody.put("vtpmConfig", vtpmConfig);

           String putApiUrl = hostUrl() + vmmBase() + String.format("/ahv/config/vms/%s", vmUuid);
           String jsonBody = objectMapper.writeValueAsString(updateBody);

           Request putReq = new Request.Builder().url(putApiUrl)
                   .headers(apeRequests.getHeaders().newBuilder().add("If-Match", etag).build())
                   .put(RequestBody.create(jsonBody.getBytes(StandardCharsets.UTF_8),
                           MediaType.get("application/json")))
                   .build();

           try (Response putResp = okHttpClient.newCall(putReq).execute()) {
               if (putResp.isSuccessful() && ObjectUtils.isNotEmpty(putResp.body())) {
                   String taskUuid = extractTaskExtId(putResp);
                   return pollAndValidateTask(vmUuid, vmTask, taskUuid);
               } else {
                   return handleHttpError(putResp, vmTask);
               }
           }
       } catch (Exception e) {
           return failTask(vmTask, e);
       }
   }

   /**
    * Update the VTPM setting using an already-known VM UUID.
    * This avoids looking up the VM by name.
    */
   public VmTask updateVtpmByGivenUuid(VmTemplateNutanix vmTemplateNutanix, String vmName, Boolean expectedState, String vmUuid) {
       String dName = vmTemplateNutanix.getName() + "_+_" + vmName;
       VmTask vmTask = VmTask.builder()
               .vmOperation(VmTask.VmOperation.UPDATE_VTPM)
               .taskIterationCounter(1)
               .name(dName)
               .id(vmUuid)
               .build();

       // A null result means the VM check failed, and vmTask is returned as requireVmByGivenUuid
       // left it.
       VmGetResult vmGet = requireVmByGivenUuid(vmTask, vmName, vmUuid, false, "update vTPM");
       if (vmGet == null) {
           return vmTask;
       }

       try {
           JsonNode dataNode = vmGet.data;
           boolean currentVtpm = dataNode.path("vtpmConfig").path("isVtpmEnabled").asBoolean(false);
           // No update is sent when the VM is already in the expected state, and the task is
           // reported as SUCCEEDED.
           if (currentVtpm == expectedState) {
               log.info("V4: vTPM already {} for VM {}", expectedState, dName);
               vmTask.setPrismCentralTaskStatus(XpeTask.PrismCentralTaskStatus.SUCCEEDED)
                       .setTaskStatus(XpeTask.TaskStatus.COMPLETED);
               return vmTask;
           }

           // Optimistic concurrency: PUT must include the current ETag.
           if (ObjectUtils.isEmpty(vmGet.etag)) {
               return failTask(vmTask, new ApeException(
                       "V4: ETag unavailable for vm " + vmUuid + "; refusing update vTPM without If-Match"));
           }

           Map<String, Object> updateBody = new LinkedHashMap<>();
           Map<String, Object> existing = objectMapper.convertValue(vmGet.data,
                   new TypeReference<Map<String, Object>>() {});
           updateBody.putAll(existing);

           Map<String, Object> vtpmConfig = new LinkedHashMap<>();
           vtpmConfig.put("isVtpmEnabled", expectedState);
           updateBody.put("vtpmConfig", vtpmConfig);

           String putApiUrl = hostUrl() + vmmBase() + String.format("/ahv/config/vms/%s", vmUuid);
           String jsonBody = objectMapper.writeValueAsString(updateBody);

           Request putReq = new Request.Builder().url(putApiUrl)
                   .headers(apeRequests.getHeaders().newBuilder().add("If-Match", vmGet.etag).build())
                   .put(RequestBody.create(jsonBody.getBytes(StandardCharsets.UTF_8),
                           MediaType.get("application/json")))
                   .build();

           try (Response putResp = okHttpClient.newCall(putReq).execute()) {
               if (putResp.isSuccessful() && ObjectUtils.isNotEmpty(putResp.body())) {
                   return pollAndValidateTask(vmUuid, vmTask, extractTaskExtId(putResp));
               }
               return handleHttpError(putResp, vmTask);
           }
       } catch (Exception e) {
           return failTask(vmTask, e);
       }
   }

   /**
    * Get all available GPU profiles from Prism Central (per cluster).
    * <p>Calls {@code GET .../config/clusters/{clusterId}/virtual-gpu-profiles}
    * with pagination and maps the response into {@link GpuProfileDetail}.</p>
    * <p>The cluster id is taken from the cluster reference of the template's container.</p>
    */
    public GpuProfilesResponse getAllGpuProfiles(VmTemplateNutanix vmTemplateNutanix) throws ApeException {

        // GPU profiles live on the cluster — resolve the cluster id from the template's
        // container.
        if (ObjectUtils.isEmpty(vmTemplateNutanix)
                || ObjectUtils.isEmpty(vmTemplateNutanix.getContainer())) {
            throw new ApeException("V4: getAllGpuProfiles failed - template container/cluster reference is missing");
        }
        // The cluster id used in the URL comes from the container's cluster reference.
        String clusterId = vmTemplateNutanix.getContainer().getClusterReference();

        // Deduplicate on deviceId across pages.
        Set<Integer> seenDeviceIds = new LinkedHashSet<>();
        List<GpuProfileDetail> profiles = new ArrayList<>();

        int page = 0;
        int total = Integer.MAX_VALUE; // replaced once metadata.totalAvailableResults is read

        try {
            // The page size is fixed at 100, and total starts at Integer.MAX_VALUE, so the first
            // page is always requested. After that the loop runs while the page's first offset is
            // below the reported total. For example, a total of 250 fetches pages 0, 1 and 2
            // (offsets 0, 100 and 200) and stops at page 3, because 300 is not below 250.
            while (page * 100 < total) {
                String apiUrl = hostUrl() + clusterBase()
                        + String.format("/config/clusters/%s/virtual-gpu-profiles", clusterId)
                        + String.format("?$page=%d&$limit=%d", page, 100);
                log.info("V4: getAllGpuProfiles apiUrl: {}", apiUrl);

                Request request = apeRequests.getRequests(apiUrl);
                try (Response response = okHttpClient.newCall(request).execute()) {
                    // Any failed or empty page aborts the whole listing with an exception, and
                    // profiles collected from earlier pages are discarded.
                    if (!response.isSuccessful() || ObjectUtils.isEmpty(response.body())) {
                        throw new ApeException(formatHttpError("V4 getAllGpuProfiles", response));
                    }

                    JsonNode json = objectMapper.readTree(response.body().string());
                    // If metadata.totalAvailableResults is missing, total becomes 0 and the loop
                    // ends after the current page.
                    total = json.path("metadata").path("totalAvailableResults").asInt(0);
                    JsonNode dataNode = json.path("data");
                    // An empty or non-array data node also ends the loop, even if the reported
                    // total says more results remain.
                    if (!dataNode.isArray() || dataNode.size() <= 0) {
                        break;
                    }

                    for (JsonNode entry : dataNode) {
                        JsonNode cfg = entry.path("virtualGpuConfig");
                        if (!cfg.hasNonNull("deviceId")) {
                            continue;
                        }
                        Integer deviceId = cfg.path("deviceId").asInt();
                        // The first profile seen for a deviceId is kept and later duplicates are
                        // skipped. The LinkedHashSet preserves first-seen order across pages.
                        if (!seenDeviceIds.add(deviceId)) {
                            continue; // already seen
                        }

                        GpuProfileDetail detail = new GpuProfileDetail();
                        detail.setProfileId(deviceId);
                        detail.setName(cfg.path("deviceName").asText(null));
                        detail.setType(cfg.path("type").asText(null));
                        detail.setVendorName(normalizeVendorName(cfg.path("vendorName").asText(null)));

                        if (cfg.hasNonNull("frameBufferSizeBytes")) {
                            // Bytes are converted to MiB with integer division, so any remainder
                            // is dropped. For example, 2147483648 bytes gives 2048, and 1572864000
                            // bytes gives 1500.
                            detail.setFrameBufferSizeMb(
                                    cfg.path("frameBufferSizeBytes").asLong() / (1024L * 1024L));
                        }
                        if (cfg.hasNonNull("fraction")) {
                            detail.setFraction(cfg.path("fraction").asInt());
                        }
                        if (cfg.hasNonNull("maxInstancesPerVm")) {
                            detail.setMaxInstancesPerVm(cfg.path("maxInstancesPerVm").asInt());
                        }
                        profiles.add(detail);
                    }
                }
                page++;
            }
        } catch (ApeException e) {
            throw e;
        } catch (Exception e) {
            throw new ApeException(LogHelper.getCause(e), e);
        }

        GpuProfilesResponse gpuProfilesResponse = new GpuProfilesResponse();
        gpuProfilesResponse.setGpuProfiles(profiles);

        return gpuProfilesResponse;

    }
    private static String normalizeVendorName(String prismVendorName) {
        if (ObjectUtils.isEmpty(prismVendorName)) return prismVendorName;
        // Any vendor name containing "nvidia" in any case, such as "Nvidia Corp", becomes
        // "NVIDIA". Locale.ROOT keeps the lowercasing independent of the default locale. A null or
        // empty name is returned as is.
        if (prismVendorName.toLowerCase(Locale.ROOT).contains("nvidia")) return "NVIDIA";
        return prismVendorName;
    }

    /**
     * Create a GPU on the VM looked up by name.
     *
     * <p>The GPU profile must carry profileId, vendorName and type; otherwise the task fails
     * without any request being sent.</p>
     */
    public VmTask createGpu(VmTemplateNutanix vmTemplateNutanix, String vmName, GpuProfileInfo gpuProfileInfo) throws ApeException {
        String dName = vmTemplateNutanix.getName() + "_+_" + vmName;
        VmTask vmTask = VmTask.builder()
                .vmOperation(VmTask.VmOperation.CREATE_GPU)
                .taskIterationCounter(1)
                .name(dName)
                .build();

        try {
            // The profile is validated before the VM lookup, so bad input sends no request at all.
            if (ObjectUtils.isEmpty(gpuProfileInfo)
                    || ObjectUtils.isEmpty(gpuProfileInfo.getProfileId())
                    || ObjectUtils.isEmpty(gpuProfileInfo.getVendorName())
                    || ObjectUtils.isEmpty(gpuProfileInfo.getType())) {
                return failTask(vmTask, new ApeException("V4: createGpu requires profileId, vendorName and type; got " + gpuProfileInfo));
            }

            String vmUuid = getVirtualMachineUuid(vmTemplateNutanix, vmName, 0, "");
            if (ObjectUtils.isEmpty(vmUuid)) {
                return buildErrorTask(vmTask, dName, "VM");
            }

            return createGpuOnUuid(vmTask, dName, vmUuid, gpuProfileInfo);
        } catch (ApeException apeEx) {
            throw apeEx;
        } catch (Exception e) {
            return failTask(vmTask, e);
        }
    }

    /**
     * Create a GPU using an already-known VM UUID.
     * This avoids looking up the VM by name.
     */
    public VmTask createGpuByGivenUuid(VmTemplateNutanix vmTemplateNutanix, String vmName,
                                       GpuProfileInfo gpuProfileInfo, String vmUuid) throws ApeException {
        String dName = vmTemplateNutanix.getName() + "_+_" + vmName;
        VmTask vmTask = VmTask.builder()
                .vmOperation(VmTask.VmOperation.CREATE_GPU)
                .taskIterationCounter(1)
                .name(dName)
                .id(vmUuid)
                .build();

        try {
            if (ObjectUtils.isEmpty(gpuProfileInfo)
                    || ObjectUtils.isEmpty(gpuProfileInfo.getProfileId())
                    || ObjectUtils.isEmpty(gpuProfileInfo.getVendorName())
                    || ObjectUtils.isEmpty(gpuProfileInfo.getType())) {
                return failTask(vmTask, new ApeException("V4: createGpu requires profileId, vendorName and type; got " + gpuProfileInfo));
            }

            // This check runs only after the profile has been validated. A null result returns the
            // task as requireVmByGivenUuid left it.
            VmGetResult vmGet = requireVmByGivenUuid(vmTask, vmName, vmUuid, false, "create GPU");
            if (vmGet == null) {
                return vmTask;
            }

            return createGpuOnUuid(vmTask, dName, vmUuid, gpuProfileInfo);
        } catch (ApeException apeEx) {
            throw apeEx;
        } catch (Exception e) {
            return failTask(vmTask, e);
        }
    }

}

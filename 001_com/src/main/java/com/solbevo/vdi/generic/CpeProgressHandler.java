package com.solbevo.vdi.generic;

import com.solbevo.daas.cloneprep.lib.CommonProvisioningService;
import com.solbevo.daas.cloneprep.service.ClonePrepFault;
import com.solbevo.daas.cloneprep.service.ClonePrepProgressTimeoutFault;
import com.solbevo.daas.cloneprep.service.CloneProgress;
import com.solbevo.daas.cloneprep.service.PrimeResourcesProgress;
import com.solbevo.daas.cloneprep.service.RequestProgress;
import com.solbevo.daas.cloneprep.service.RequestType;
import com.solbevo.vdi.adamwrapper.objects.VM;
import com.solbevo.vdi.crypto.DestroyableString;
import com.solbevo.vdi.crypto.SecurityManagerUtil;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.logger.Logger;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Static helpers that poll the provisioning service until a request leaves RUNNING, copying
 * progress details onto the pool or VM records as they appear.
 */
public final class CpeProgressHandler {
  private static final Logger log = Logger.getLogger(CpeProgressHandler.class);

  private static int ONE_MINUTE_IN_MS = 60 * 1000;

  private CpeProgressHandler() {
  }

  /**
   * Waits for the specified prime request to complete.
   */
  public static RequestProgress waitForPrimeToComplete(CommonProvisioningService cpeService,
      String requestId, PoolInformation poolInfo, long timeoutMs, int waitTimeSecs)
      throws ClonePrepFault {
    // Wait for the template creation to complete.
    // Get the progress back and update it in the pool information
    int requestVersion = 0;
    // The timeout runs from this single start time across all polls, so each long-poll wait counts
    // toward timeoutMs; a non-positive timeoutMs polls until the state changes.
    long startTime = System.currentTimeMillis();
    RequestProgress progress = null;
    int previousProgress = 0;
    long previousUpdateTime = startTime;
    RequestProgress.RequestProgressState state = RequestProgress.RequestProgressState.RUNNING;
    boolean itVmAttrUpdated = false;
    while (state == RequestProgress.RequestProgressState.RUNNING) {
      // requestVersion is the last version seen and is passed back on every poll; each poll waits
      // up to waitTimeSecs.
      progress = getAndLogProgress(cpeService, requestId, waitTimeSecs, requestVersion,
          timeoutMs, startTime);
      // Null comes from a long-poll timeout; state is still RUNNING, so the loop polls again after
      // the overall timeout check.
      if (progress == null) {
        // Probably a timeout. Try again.
        continue;
      }
      state = progress.state;
      requestVersion = progress.version;

      // Only PRIME progress updates the pool; any other type just polls until its state changes.
      if (progress.requestType == RequestType.PRIME) {
        // Update the internal template details once they are present
        if (!itVmAttrUpdated && isItVmDetailsAvailable(progress)) {
          poolInfo.updateInternalTemplateDetails(getItVmAttributes(progress));
          // Update machine password for prepairing image
          // so that once the image completed, we can have the password immediately
          PrimeResourcesProgress.ResourceContext resourceContext = progress.primeResourcesProgress.resourceContext;
          if (resourceContext.machinePassword != null) {
            poolInfo.updateItMachinePassword(resourceContext.machinePassword);
          }
          itVmAttrUpdated = true;
        }
        // Pool progress is written when the percentage moved 5 or more since the last write, or 1
        // to 4 after over a minute. Example: last written 40, now 43 after 30 s is skipped, 43
        // after 70 s is written, 45 is always written.
        int progressDiff = Math.abs(previousProgress - progress.overallPercentage);
        if (progressDiff < 5) {
          // Milestone hasn't changed proceed to checking for timeout.
          if (progressDiff >= 1 && System.currentTimeMillis() - previousUpdateTime > ONE_MINUTE_IN_MS) {
            // Log progress every minute even if there is only one milestone change.
          } else {
            // previousProgress keeps the last written value, so small steps add up toward the
            // 5-point threshold.
            continue;
          }
        }
        poolInfo.updatePendingImageProgress(progress.overallPercentage);
        previousProgress = progress.overallPercentage;
        previousUpdateTime = System.currentTimeMillis();
      }
    }
    // Returns the last non-null progress; its state, such as SUCCEEDED, is what ended the loop, so
    // callers must check it.
    return progress;
  }

  /**
   * Waits for the specified VM provisioning request to complete.
   *
   */
  public static RequestProgress waitForVmRequestToComplete(CommonProvisioningService cpeService,
      String requestId, VmInformation vmInfo, long timeoutMs, int waitTimeSecs, boolean isPending)
      throws ClonePrepFault {

    int requestVersion = 0;
    // Same polling scheme as waitForPrimeToComplete, with the timeout measured from this start
    // time.
    long startTime = System.currentTimeMillis();
    RequestProgress progress = null;
    RequestProgress.RequestProgressState state = RequestProgress.RequestProgressState.RUNNING;
    boolean vmInfoUpdated = false;
    while (state == RequestProgress.RequestProgressState.RUNNING) {
      progress = getAndLogProgress(cpeService, requestId, waitTimeSecs, requestVersion,
          timeoutMs, startTime);
      if (progress == null) {
        // Probably a timeout. Try again.
        continue;
      }
      // Error is thrown on timeout. Hence, we are guaranteed that progress is not null.
      state = progress.state;
      requestVersion = progress.version;

      // We update the vm info when clone customization starts so that even if it fails in
      // customization stage (or reboot), we can keep the optimization.
      if ((progress.requestType == RequestType.PROVISION
          || progress.requestType == RequestType.RESYNC
          || progress.requestType == RequestType.REFRESH)
          && !vmInfoUpdated && isCustomizing(progress)) {
        // A failure leaves vmInfoUpdated false, so a later poll still reporting CUSTOMIZING
        // retries, and the completion branch below gets one more try.
        try {
          updateVmInfo(progress, vmInfo, isPending);
          log.debug("VM info is updated successfully: {}", vmInfo.getName());
          vmInfoUpdated = true;
        } catch (Exception e) {
          // Don't fail if LDAP is not reachable and try again later.
          log.debug("Unable to update VM {} ", vmInfo.getName(), e);
        }
      }
    }
    // If we failed to update vm info before, try updating it now when request is completed.
    if (!vmInfoUpdated && isRequestCompleted(progress)) {
      // Runs only for a SUCCEEDED provision, resync or refresh with a clone context; a failure is
      // only logged and does not change the returned progress.
      try {
        updateVmInfo(progress, vmInfo, isPending);
        log.debug("VM info is updated successfully after request progress state is marked SUCCEEDED: {}",
            vmInfo.getName());
      } catch (Exception e) {
        // Don't fail if LDAP is not reachable.
        log.debug("Unable to update VM {} after request progress state is marked SUCCEEDED",
            vmInfo.getName(), e);
      }
    }
    return progress;
  }

  /**
   * Helper to wait for next progress update.
   *
   */
  private static RequestProgress getAndLogProgress(CommonProvisioningService cpeService,
      String requestId, int waitTimeSecs, int requestVersion, long timeoutMs, long startTime)
      throws ClonePrepFault {
    RequestProgress progress;
    // Checked before every poll, so the loop ends with ClonePrepProgressTimeoutFault once
    // timeoutMs has passed even while the service keeps answering.
    failIfTimeoutExceeded(timeoutMs, startTime);
    try {
      progress = cpeService.getRequestProgress(requestId, requestVersion, waitTimeSecs);
    } catch (ClonePrepProgressTimeoutFault ex) {
      // A service-side wait timeout is fatal only when the overall timeout has also passed;
      // otherwise null tells the caller to poll again.
      failIfTimeoutExceeded(timeoutMs, startTime);
      // Ignore and proceed.
      // We may have a long running operation (like multiple snapshots preceding a reconstruct).
      return null;
    }
    if (progress != null) {
      log.debug("Progress report update for {} : version={} : {} : {}%",
          progress.requestId, progress.version, progress.state, progress.overallPercentage);
    }
    return progress;
  }

  private static void failIfTimeoutExceeded(long timeoutMs, long startTime)
      throws ClonePrepProgressTimeoutFault {
    if (timeoutMs <= 0) {
      // A non-positive timeout means wait indefinitely.
      return;
    }
    // The message integer-divides to minutes: 1,800,000 ms reports 30 mins, 90,000 ms reports 1.
    if ((System.currentTimeMillis() - startTime) > timeoutMs) {
      throw new ClonePrepProgressTimeoutFault("Timed out waiting for operation to complete. Total"
      + " time waited " + timeoutMs / ONE_MINUTE_IN_MS + " mins");
    }
  }

  private static boolean isItVmDetailsAvailable(RequestProgress progress) {
    // Internal template details are available once the prime request is customizing
    return progress.primeResourcesProgress != null
        && progress.primeResourcesProgress.resourceProgressState
        == PrimeResourcesProgress.ResourceProgressState.CUSTOMIZING;
  }

  // Collect internal template vm details into pool flags
  private static Map<String, String> getItVmAttributes(RequestProgress primeProgress) {
    // Expects primeResourcesProgress to be non-null, as isItVmDetailsAvailable checked.
    PrimeResourcesProgress.ResourceContext resourceContext = primeProgress.primeResourcesProgress.resourceContext;
    Map<String, String> poolFlags = new HashMap<>();
    poolFlags.put("internal-template-name",
        resourceContext.internalTemplateName);
    poolFlags.put("internal-template-moid",
        resourceContext.internalTemplateMoid);
    poolFlags.put("internal-template-computer-account",
        resourceContext.internalTemplateComputerName);
    // Null networks and null MACs are dropped and the rest lowercased and joined with commas, so
    // two NICs give "mac1,mac2" and none give "".
    String macAddresses = Arrays
        .stream(resourceContext.internalTemplateNetworks)
        .filter(Objects::nonNull)
        .map(network -> network.mac)
        .filter(Objects::nonNull)
        .map(String::toLowerCase)
        .collect(Collectors.joining(","));
    poolFlags.put("internal-template-mac", macAddresses);
    poolFlags.put("preferredDcName", resourceContext.preferredDcName);
    return poolFlags;
  }

  /**
   * A helper method for returning mac address map from clone context.
   * NICs without a MAC or without a network id and name are skipped.
   */
  public static Map<String, String> getMacAddressMap(CloneProgress.CloneContext.Network[] networks) {
    // A null array gives an empty map. Keys are nwMoid, else name; two NICs with the same key make
    // Collectors.toMap throw IllegalStateException.
    return Arrays.stream(Optional.ofNullable(networks).orElse(new CloneProgress.CloneContext.Network[0]))
        // Can happen if CPE does not report the network id or network name correctly.
        .filter(Objects::nonNull)
        .filter(network -> (network.nwMoid != null || network.name != null) && network.mac != null)
        .collect(Collectors.toMap(network -> network.nwMoid != null ? network.nwMoid : network.name,
            network -> network.mac.toLowerCase()));
  }

  private static boolean isCustomizing(RequestProgress progress) {
    // Only the first clone entry is examined.
    return progress.cloneProgress != null
        && progress.cloneProgress.length > 0
        && progress.cloneProgress[0] != null
        && progress.cloneProgress[0].status == CloneProgress.CloneProgressState.CUSTOMIZING;
  }

  private static boolean isRequestCompleted(RequestProgress progress) {
    // Requires a clone context, which updateVmInfo reads unconditionally.
    return progress != null && progress.state == RequestProgress.RequestProgressState.SUCCEEDED
        && progress.cloneProgress != null
        && progress.cloneProgress.length > 0
        && progress.cloneProgress[0] != null
        && progress.cloneProgress[0].cloneContext != null
        && (progress.requestType == RequestType.PROVISION
        || progress.requestType == RequestType.RESYNC
        || progress.requestType == RequestType.REFRESH);
  }

  /**
   * Copies clone results onto the VM record; any exception propagates to the caller, which catches
   * it. Expects cloneProgress[0] to carry the context matching the request type.
   */
  private static void updateVmInfo(RequestProgress progress, VmInformation vmInfo, boolean isPending)
      throws Exception {
    Map<String, String> macAddressMap = null;
    Map<String, String> nvps = new HashMap<>();
    String encryptedPassword = null;
    String vmMoid = null;
    String dcName = null;
    String operationType = null;
    CloneProgress cloneProgress = progress.cloneProgress[0];
    CloneProgress.CloneContext cloneContext = cloneProgress.cloneContext;
    switch (progress.requestType) {
      case PROVISION:
        vmMoid = cloneContext.provisionCloneCxt.moid;
        macAddressMap = getMacAddressMap(cloneContext.provisionCloneCxt.networks);
        if (cloneContext.provisionCloneCxt.adContext != null) {
          dcName = cloneContext.provisionCloneCxt.adContext.preferredDcName;
          // The password is stored only as CMS cipher text; try-with-resources closes the
          // DestroyableString once the cipher string is read.
          try (DestroyableString destroyableString = SecurityManagerUtil.encryptPlainBytes(
              cloneContext.provisionCloneCxt.adContext.machinePassword.getBytes(StandardCharsets.UTF_8),
              SecurityManagerUtil.CMS_SPEC);) {
            encryptedPassword = destroyableString.getCipherString();
          }
        }
        operationType = "NEW_CLONE";
        break;
      case RESYNC:
        vmMoid = cloneContext.resyncCloneContext.moid;
        macAddressMap = getMacAddressMap(cloneContext.resyncCloneContext.networks);
        if (cloneContext.resyncCloneContext.adContext != null) {
          dcName = cloneContext.resyncCloneContext.adContext.preferredDcName;
          try (DestroyableString destroyableString = SecurityManagerUtil.encryptPlainBytes(
              cloneContext.resyncCloneContext.adContext.machinePassword.getBytes(StandardCharsets.UTF_8),
              SecurityManagerUtil.CMS_SPEC);) {
            encryptedPassword = destroyableString.getCipherString();
          }
        }
        operationType = "RESYNC_CLONE";
        break;
      case REFRESH:
        // A refresh sets neither moid nor MAC addresses, so those stay as they are on the VM.
        if (cloneContext.refreshCloneContext.adContext != null) {
          dcName = cloneContext.refreshCloneContext.adContext.preferredDcName;
          try (DestroyableString destroyableString = SecurityManagerUtil.encryptPlainBytes(
              cloneContext.refreshCloneContext.adContext.machinePassword.getBytes(StandardCharsets.UTF_8),
              SecurityManagerUtil.CMS_SPEC);) {
            encryptedPassword = destroyableString.getCipherString();
          }
        }
        operationType = "REFRESH_CLONE";
        break;
      default:
        throw new IllegalArgumentException(
            "Unsupported request type: " + progress.requestType);
    }
    nvps.put("OPERATION_TYPE", operationType);
    // Stored as null when the clone has no AD context.
    nvps.put("preferredDcName", dcName);

    // Add pending image flag for virtual machines creating a pending image
    if ("REFRESH_CLONE".equals(operationType)) {
      // In refresh case, if the vm was in pending before, then it shouldn't go in ready and should be added as pending again.
      Map<String, String> map = vmInfo.getNameValuePairs();
      if (map != null) {
        String pendingImage = map.get("PENDING_IMAGE");
        if (pendingImage != null) {
          nvps.put("PENDING_IMAGE", pendingImage);
        }
      }
    } else if (isPending) {
      // VM is in pending image state
      nvps.put("PENDING_IMAGE", "1");
    }
    VM vm = vmInfo.getAdamVm();
    String prepairingKey = vm.getNameValuePairSettings()
        .get("prepairingKey");
    if (macAddressMap != null) {
      vm.setInterfaceMacAddresses(macAddressMap);
    }
    if (prepairingKey != null) {
      // The name-value pairs are replaced below, so the prepairing key is copied
      // over explicitly to keep it on the VM.
      nvps.put("prepairingKey", prepairingKey);
      vm.setPublicKey(prepairingKey);
    }
    // The whole name-value set is replaced; any pair not put into nvps above is dropped from the
    // VM.
    vm.setNameValuePairSettings(nvps);
    // Clear the IP address so that no unwanted IPs are kept.
    vm.setIpHostNumber(null);
    if (encryptedPassword != null) {
      vm.setPasswordAttr(encryptedPassword);
    }
    if (vmMoid != null) {
      // Setting moid directly since vm already has other values set (such as Type, linkedClone etc.).
      vm.setMoid(vmMoid);
    }
    vmInfo.updateAdamVm(vm);
  }
}

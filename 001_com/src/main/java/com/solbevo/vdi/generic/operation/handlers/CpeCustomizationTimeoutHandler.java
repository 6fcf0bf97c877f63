package com.solbevo.vdi.generic.operation.handlers;

import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.generic.controller.GenericController;
import com.solbevo.vdi.ldapcontextpool.CommonConfigCache;
import com.solbevo.vdi.logger.Logger;

/**
 * Detects CPE VMs that have been in {@code CUSTOMIZING} or {@code MAINTENANCE_INTERNAL}
 * state for longer than the configured timeout and reports a customization timeout
 * error for them.
 *
 * <p>Handler chain order: this handler runs immediately after {@link ImageOperationHandler}
 * and before {@link RecoveryOperationHandler}.
 *
 * <p><b>Timeout sources (NVPs, read on every invocation):</b>
 * <ul>
 * <li>{@value #NVP_KEY_CLONEPREP_TIMEOUT} — ClonePrep customization timeout;
 * default 600000 ms, valid range [{@value #CLONEPREP_TIMEOUT_MIN} ms,
 * {@value #CLONEPREP_TIMEOUT_MAX} ms].</li>
 * <li>{@value #NVP_KEY_SYSPREP_TIMEOUT} — Sysprep customization timeout;
 * default 3600000 ms, valid range [{@value #SYSPREP_TIMEOUT_MIN} ms,
 * {@value #SYSPREP_TIMEOUT_MAX} ms].</li>
 * </ul>
 * Values outside the valid range fall back to the default and emit a {@code WARN} log entry.
 *
 * <p>A VM without a customization start timestamp gets it set to the current time, so the
 * timeout is measured from the first cycle that sees it. {@code MAINTENANCE_INTERNAL} VMs
 * are only checked once the timestamp has been set, and VMs with an active pending
 * operation are skipped.
 */
public class CpeCustomizationTimeoutHandler implements IActionHandler {

   private static final Logger log = Logger.getLogger(CpeCustomizationTimeoutHandler.class);

   public static final String NVP_KEY_CLONEPREP_TIMEOUT = "cs-cloneprepcustomizationtimeout";
   public static final String NVP_KEY_SYSPREP_TIMEOUT = "cs-ngvcsysprepcustomizationtimeout";

   // Valid ranges in milliseconds
   static final long CLONEPREP_TIMEOUT_MIN = 5 * 60 * 1000L;
   static final long CLONEPREP_TIMEOUT_MAX = 75 * 60 * 1000L;

   static final long SYSPREP_TIMEOUT_MIN = 5 * 60 * 1000L;
   static final long SYSPREP_TIMEOUT_MAX = 120 * 60 * 1000L;

   private IActionHandler nextHandler;
   private final GenericController controller;

   public CpeCustomizationTimeoutHandler(GenericController controller) {
      this.controller = controller;
   }

   @Override
   public void setNextHandler(IActionHandler nextHandler) {
      this.nextHandler = nextHandler;
   }

   @Override
   public void handle(PoolInformation poolInfo, PoolInformation.PoolStats poolStats) {
      // Config is read and VMs are scanned only for CPE pools with at least one CUSTOMIZING or
      // MAINTENANCE_INTERNAL VM.
      if (poolInfo.getPoolType().isCpeProvisioned() &&
            (poolStats.getCustomizingVMs() > 0 || poolStats.getMaintenanceInternalCount() > 0)) {
         checkCustomizationTimeouts(poolInfo);
      }

      if (nextHandler != null) {
         nextHandler.handle(poolInfo, poolStats);
      }
   }

   /**
    * Reports a customization timeout error for CPE VMs in CUSTOMIZING or
    * MAINTENANCE_INTERNAL state that have exceeded the configured timeout.
    */
   private void checkCustomizationTimeouts(PoolInformation poolInfo) {
      // Both timeouts are read once per pass, so every VM in the pass uses the same values.
      long clonePrepTimeoutMs = getCustomizationTimeout(false);
      long sysprepTimeoutMs = getCustomizationTimeout(true);

      for (VmInformation vm : poolInfo.getVms()) {
         VmInformation.VmState vmState = vm.getState();
         boolean isCustomizing = VmInformation.VmState.CUSTOMIZING.equals(vmState);
         boolean isMaintenanceInternal = VmInformation.VmState.MAINTENANCE_INTERNAL.equals(vmState);
         if (!isCustomizing && !isMaintenanceInternal) {
            continue;
         }
         // Skip VMs with active pending operations.
         if (controller.getPendingOperationSet().isInSet(vm.getVmPath())) {
            log.trace("VM {} has an active pending operation - skipping customization timeout check while in {}",
                  vm.getName(), vmState);
            continue;
         }
         // MAINTENANCE_INTERNAL VMs are only checked once customizationStartedTS is set.
         if (isMaintenanceInternal && vm.getCustomizationStartedTS() == 0) {
            log.trace("VM {} is in MAINTENANCE_INTERNAL with no customization start timestamp set yet - skipping until it is set by the owning operation",
                  vm.getName());
            continue;
         }

         boolean isSysprep = vm.isSysPrep();
         checkAndMarkTimeout(vm, poolInfo,
               isSysprep ? sysprepTimeoutMs : clonePrepTimeoutMs,
               isSysprep);
      }
   }

   private void checkAndMarkTimeout(
         VmInformation vmInfo,
         PoolInformation poolInfo,
         long customizationTimeout,
         boolean isSysprep) {

      // The timeout is measured from the customization start timestamp.
      long timeBase = vmInfo.getCustomizationStartedTS();

      // The first pass that sees a VM only stamps it. The timeout is therefore measured from that
      // pass and can fire no earlier than the next one.
      if (timeBase == 0) {
         log.debug("CPE VM {} has no customization start timestamp — initialising to now to avoid spurious timeout.",
               vmInfo.getName());
         // Set the timestamp so subsequent cycles can compute a meaningful elapsed time.
         vmInfo.setCustomizationStartedTS(System.currentTimeMillis());
         return;
      }

      long elapsedMs = System.currentTimeMillis() - timeBase;

      if (log.isTraceEnabled()) {
         log.trace("CPE VM {} in CUSTOMIZING state for {} secs (timeout: {} secs, type: {}, pool: {})",
               vmInfo.getName(),
               elapsedMs / 1000,
               customizationTimeout / 1000,
               isSysprep ? "sysprep" : "cloneprep",
               poolInfo.getName());
      }

      // The comparison is strictly greater than. With the 600000 ms ClonePrep default, 600000 ms
      // elapsed is not a timeout, but 600001 ms is.
      if (elapsedMs > customizationTimeout) {
         log.warn("CPE VM {} timed out in CUSTOMIZING state: elapsed={} secs, timeout={} secs, type={}, pool={}",
               vmInfo.getName(),
               elapsedMs / 1000,
               customizationTimeout / 1000,
               isSysprep ? "sysprep" : "cloneprep",
               poolInfo.getName());

         vmInfo.reportCustomizationError("timeout");
      }
   }

   /**
    * Returns the customization timeout (ms) for the given customization type.
    * Reads the timeout from the common config cache on every call.
    *
    * @param sysPrep {@code true} for the Sysprep timeout,
    * {@code false} for the ClonePrep timeout
    * @return timeout in milliseconds (configured value if valid, default otherwise)
    */
   protected long getCustomizationTimeout(boolean sysPrep) {
      if (sysPrep) {
         // The defaults are 3600000 ms (60 min) and 600000 ms (10 min), and both lie inside their
         // valid ranges.
         long raw = CommonConfigCache.getInstance().getLongNVP(
               NVP_KEY_SYSPREP_TIMEOUT, 3600000L);
         return validateTimeout(raw, SYSPREP_TIMEOUT_MIN, SYSPREP_TIMEOUT_MAX,
               3600000L, "Sysprep");
      } else {
         long raw = CommonConfigCache.getInstance().getLongNVP(
               NVP_KEY_CLONEPREP_TIMEOUT, 600000L);
         return validateTimeout(raw, CLONEPREP_TIMEOUT_MIN, CLONEPREP_TIMEOUT_MAX,
               600000L, "ClonePrep");
      }
   }

   /**
    * Validates a raw timeout value against the allowed range.
    * Falls back to {@code defaultMs} and emits a WARN if the value is outside
    * [{@code minMs}, {@code maxMs}].
    *
    * @param rawMs the value returned by {@code getLongNVP}.
    * @param minMs inclusive lower bound (ms).
    * @param maxMs inclusive upper bound (ms).
    * @param defaultMs fallback (ms) when {@code rawMs} is out of range.
    * @param label human-readable label used in log messages.
    * @return {@code rawMs} when it is within range; {@code defaultMs} otherwise.
    */
   private long validateTimeout(long rawMs, long minMs, long maxMs, long defaultMs, String label) {
      // Both bounds are inclusive. With a 300000 ms minimum, 300000 is kept, while 299999, zero or
      // a negative value falls back to the default.
      if (rawMs < minMs || rawMs > maxMs) {
         log.warn("{} customization timeout {} ms is outside valid range [{} ms, {} ms]. " +
               "Falling back to compile-time default {} ms.",
            label, rawMs, minMs, maxMs, defaultMs);
         return defaultMs;
      }
      if (log.isDebugEnabled()) {
         log.debug("{} customization timeout read from LDAP: {} ms.", label, rawMs);
      }
      return rawMs;
   }
}

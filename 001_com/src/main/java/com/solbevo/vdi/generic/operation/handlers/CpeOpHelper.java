package com.solbevo.vdi.generic.operation.handlers;

import com.solbevo.vdi.adamwrapper.objects.SVIConstants;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.generic.OrphanReplacementHelper;
import com.solbevo.vdi.ldapcontextpool.CommonConfigCache;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.api.exception.ProviderErrorType;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helper class for CPE operations.
 * Provides a unified way to schedule and manage VM state change operations.
 */
public class CpeOpHelper {

    private static final Logger log = Logger.getLogger(CpeOpHelper.class);

    public static final String CP_OP_METADATA_KEY = "CP_OP_METADATA";
    /**
     * The optional prefix lets both the bare map value and a "key=value" line parse. Possessive
     * [^;]++ stops each field at the next ';', so an op name or type containing ';' never matches
     * and parsing yields null.
     */
    private static final Pattern METADATA_PATTERN = Pattern.compile(
            String.format(
                    "^(?:%s=)?operation:(?<opName>[^;]++);type:(?<opType>[^;]++);required:(?<required>true|false);initiated:(?<initiated>true|false)$",
                    CP_OP_METADATA_KEY),
            Pattern.CASE_INSENSITIVE);

    /**
     * Strongly typed representation of {@link #CP_OP_METADATA_KEY}.
     *
     * @param operation The SVI operation (powerOn, powerOff, restart, etc.)
     * @param type      The transient state type (e.g., "Starting", "Resuming", "Stopping", "ShuttingDown", etc.)
     * @param required  Indicates if the operation is required
     * @param initiated Indicates if the operation has been initiated
     */
    public record CpOpMetaData(SVIConstants.SviOperation operation, String type,
            boolean required, boolean initiated) {
        /**
         * @return map containing the serialized CP op metadata under {@link #CP_OP_METADATA_KEY}
         */
        public Map<String, String> toMetadataNVP() {
            // Only the value is built here; the key is the map key. For example powerOn,
            // "Starting", required, not initiated gives
            // "operation:powerOn;type:Starting;required:true;initiated:false".
            return Map.of(CP_OP_METADATA_KEY,
                    String.format("operation:%s;type:%s;required:%b;initiated:%b", operation, type, required, initiated));
        }
    }

     /**
     * Extracts and parses the {@link #CP_OP_METADATA_KEY} entry from a provided VM information name/value pair map.
     * Will match a plain metadata string or the string prefixed with {@code "CP_OP_METADATA="}.
     *
     * @param vmInfoNameValuePairsMap Name/value map from LDAP, may be {@code null}.
     * @return Parsed {@link CpOpMetaData} or {@code null} if the map is null, the key is absent or the value doesn't match.
     */
    public static CpOpMetaData parseAsCpOpMetaData(final java.util.Map<String, String> vmInfoNameValuePairsMap) {
        final CpOpMetaData cpOpMetadata;
        // A null map, an absent key and a key mapped to null all give null.
        if(vmInfoNameValuePairsMap != null && vmInfoNameValuePairsMap.get(CP_OP_METADATA_KEY) != null) {
            cpOpMetadata = parseAsCpOpMetaData(vmInfoNameValuePairsMap.get(CP_OP_METADATA_KEY));
        } else {
            cpOpMetadata = null;
        }
        return cpOpMetadata;
    }

    /**
     * Parses a raw pending operation metadata string into a {@link CpOpMetaData} record.
     * Will match a plain metadata string or the string prefixed with {@code "CP_OP_METADATA="}.
     * Accepted schema: {@code "CP_OP_METADATA=operation:<opName>;type:<opType>;required:<bool>;initiated:<bool>"}.
     *
     * @param input Raw metadata value from LDAP.
     * @return Parsed {@link CpOpMetaData} or {@code null} if input is null or doesn't match the expected schema.
     * @throws IllegalArgumentException if the operation name is not a valid operation
     */
    public static CpOpMetaData parseAsCpOpMetaData(final String input) {
        CpOpMetaData result = null;
        if (input != null) {
            Matcher matcher = METADATA_PATTERN.matcher(input);
            // Basic schema validation, reject malformed strings
            if (matcher.matches()) {
                // valueOf needs the exact constant name. A string that matches the pattern but
                // names no operation throws IllegalArgumentException instead of returning null.
                result = new CpOpMetaData(
                        SVIConstants.SviOperation.valueOf(matcher.group("opName")),
                        matcher.group("opType"),
                        "true".equals(matcher.group("required")),
                        "true".equals(matcher.group("initiated")));
            }
        }
        return result;
    }

    /**
     * Clears any CP Op metadata from a name-value pair map.
     *
     * @param nameValuePairMap the name-value pair map to clear (may be null)
     */
    public static void clearCPOpMetadata(final Map<String, String> nameValuePairMap) {
        if (nameValuePairMap != null) {
            // The map must be mutable, or remove throws UnsupportedOperationException.
            nameValuePairMap.remove(CP_OP_METADATA_KEY);
        }
    }

    /**
     * Rejects a resync or refresh of a VM that requires manual orphan cleanup.
     * The VM is put into the error state with an admin message and its pending operation state is cleared.
     *
     * @return true if the operation was rejected
     */
    public static boolean rejectOrphanedVmResyncOrRefresh(final VmInformation vmInfo, final String operation) {
        if (vmInfo == null) {
            return false;
        }
        // Returning false tells the caller to go ahead with the resync or refresh.
        if (!OrphanReplacementHelper.isManualCleanupOrphan(vmInfo)) {
            return false;
        }

        // The message names the operation that was refused, e.g. "<marker>: <description>. Refresh
        // will not resolve this issue."
        final String adminMessage = String.format("%s: %s. %s will not resolve this issue.",
                OrphanReplacementHelper.ORPHAN_CLEANUP_MARKER,
                ProviderErrorType.ORPHAN_VM_CLEANUP_REQUIRED.getDescription(),
                operation);

        // The steps run in order without rollback. If a later step throws, the state and error
        // published by earlier steps remain.
        try {
            vmInfo.publishStateChange(VmInformation.VmState.ERROR, adminMessage);
            vmInfo.updateSviOperationError(adminMessage);
            Map<String, Object> attrs = new HashMap<>();
            attrs.put("pae-SVIVmOperationLastError", adminMessage);
            // Clear pending operation state so it won't be re-processed
            attrs.put("pae-SVIVmPendingAutoRefreshPolicy", null);
            attrs.put("pae-SVIVmPendingRefitQueuedToRunSoon", false);
            attrs.put("pae-SVIVmPendingOperation", null);
            attrs.put("pae-SVIVmPendingOperationPolicy", null);
            vmInfo.updateMachineAttrInLdap(attrs);
        } catch (Exception e) {
            // The operation is still rejected even if the error could not be persisted
            log.error("Failed to persist manual-cleanup error for VM {}", vmInfo.getName(), e);
        }
        // True even when persisting failed, so the caller must not run the operation.
        return true;
    }

    /**
     * Schedules a power on operation using the CP operation metadata mechanism.
     *
     * @param vmInfo The VM to power on
     * @param poolInfo The pool the VM belongs to
     * @param required Whether the operation is required
     */
    public static void powerOn(final VmInformation vmInfo, final PoolInformation poolInfo, final boolean required) {
        // A newly scheduled operation is always written with initiated=false. Failures are only
        // logged, so the caller cannot tell whether scheduling happened.
        try {
            if (vmInfo == null || poolInfo == null) {
                log.error("Cannot power on: VM or pool is null");
                return;
            }
            String transientState = "Starting";
            // This replaces whatever CP op metadata the VM held before.
            vmInfo.setCpOpMetaDataInADLDS(new CpOpMetaData(SVIConstants.SviOperation.powerOn, transientState, required, false));
        } catch (Exception e) {
            log.debug("Failed to schedule power on for VM {} in pool {} ", vmInfo.getName(), poolInfo.getName(), e);
        }
    }

    /**
     * Schedules a power off operation using the CP operation metadata mechanism.
     *
     * @param vmInfo The VM to power off
     * @param poolInfo The pool the VM belongs to
     * @param required Whether the operation is required
     */
    public static void powerOff(final VmInformation vmInfo, final PoolInformation poolInfo, final boolean required) {
        try {
            if (vmInfo == null || poolInfo == null) {
                log.error("Cannot power off: VM or pool is null");
                return;
            }
            String transientState = "Stopping";
            vmInfo.setCpOpMetaDataInADLDS(new CpOpMetaData(SVIConstants.SviOperation.powerOff, transientState, required, false));
        } catch (Exception e) {
            log.debug("Failed to schedule power off for VM {} in pool {}", vmInfo.getName(), poolInfo.getName(), e);
        }
    }

    /**
     * Schedules a restart operation using the CP operation metadata mechanism.
     * When smart restart is enabled and the VM can be powered on or resumed, a power on
     * operation is scheduled instead of a restart.
     *
     * @param vmInfo The VM to restart
     * @param poolInfo The pool the VM belongs to
     * @param required Whether the operation is required
     */
    public static void restart(final VmInformation vmInfo, final PoolInformation poolInfo, final boolean required) {
        try {
            if (vmInfo == null || poolInfo == null) {
                log.error("Cannot restart: VM or pool is null");
                return;
            }
            // Check if smart restart is enabled
            boolean isSmartRestartEnabled = CommonConfigCache.getInstance().getBoolNVP(
                    "cs-cpesmartrestart",
                    true);

            // A VM that can be powered on or resumed gets a powerOn with type "Resuming" instead
            // of a restart.
            if (isSmartRestartEnabled && vmInfo.canPowerOnOrResume()) {
                // For suspended or powered off VMs, use power on instead of restart
                String transientState = "Resuming";
                vmInfo.setCpOpMetaDataInADLDS(new CpOpMetaData(SVIConstants.SviOperation.powerOn, transientState, required, false));
            } else {
                String transientState = "Restarting";
                vmInfo.setCpOpMetaDataInADLDS(new CpOpMetaData(SVIConstants.SviOperation.restart, transientState, required, false));
            }
        } catch (Exception e) {
            log.debug("Failed to schedule restart for VM {} in pool {} ", vmInfo.getName(), poolInfo.getName(), e);
        }
    }

    /**
     * Schedules a reset operation using the CP operation metadata mechanism.
     *
     * @param vmInfo The VM to reset
     * @param poolInfo The pool the VM belongs to
     * @param required Whether the operation is required
     */
    public static void reset(final VmInformation vmInfo, final PoolInformation poolInfo, final boolean required) {
        try {
            if (vmInfo == null || poolInfo == null) {
                log.error("Cannot reset: VM or pool is null");
                return;
            }
            String transientState = "Resetting";
            // A reset is scheduled as a restart operation. Only the "Resetting" type tells it
            // apart from a restart.
            vmInfo.setCpOpMetaDataInADLDS(new CpOpMetaData(SVIConstants.SviOperation.restart, transientState, required, false));
        } catch (Exception e) {
            log.debug("Failed to schedule reset for VM {} in pool {} ", vmInfo.getName(), poolInfo.getName(), e);
        }
    }

    /**
     * Schedules a guest OS shutdown operation using the CP operation metadata mechanism.
     *
     * @param vmInfo The VM to shutdown
     * @param poolInfo The pool the VM belongs to
     * @param required Whether the operation is required
     */
    public static void shutdown(final VmInformation vmInfo, final PoolInformation poolInfo, final boolean required) {
        try {
            if (vmInfo == null || poolInfo == null) {
                log.error("Cannot shutdown: VM or pool is null");
                return;
            }
            String transientState = "ShuttingDown";
            vmInfo.setCpOpMetaDataInADLDS(new CpOpMetaData(SVIConstants.SviOperation.shutdown, transientState, required, false));
        } catch (Exception e) {
            // Unlike the other schedulers, this logs at error level and records only the exception
            // message, not the stack trace.
            log.error("Failed to schedule shutdown for VM {} in pool {}: {}",
                    vmInfo.getName(), poolInfo.getName(), e.getMessage());
        }
    }

    /**
     * Schedules a refresh operation using the CP operation metadata mechanism.
     *
     * @param vmInfo The VM to refresh
     * @param poolInfo The pool the VM belongs to
     * @param required Whether the operation is required
     */
    public static void refresh(final VmInformation vmInfo, final PoolInformation poolInfo, final boolean required) {
        try {
            if (vmInfo == null || poolInfo == null) {
                log.error("Cannot refresh: VM or pool is null");
                return;
            }
            String transientState = "RefreshingVmClone";
            // Refresh and resync both schedule the refresh operation. The type
            // ("RefreshingVmClone" or "ResyncNGVC") is what separates them.
            vmInfo.setCpOpMetaDataInADLDS(new CpOpMetaData(SVIConstants.SviOperation.refresh, transientState, required, false));
        } catch (Exception e) {
            log.debug("Failed to schedule refresh for VM {} in pool {} ", vmInfo.getName(), poolInfo.getName(), e);
        }
    }

    /**
     * Schedules a resync operation using the CP operation metadata mechanism.
     * Only CPE-provisioned VMs are scheduled.
     *
     * @param vmInfo The VM to resync
     * @param poolInfo The pool the VM belongs to
     * @param required Whether the operation is required
     */
    public static void resync(final VmInformation vmInfo, final PoolInformation poolInfo, final boolean required) {
        try {
            if (vmInfo == null || poolInfo == null) {
                log.error("Cannot resync: VM or pool is null");
                return;
            }
            // For a VM that is not CPE-provisioned, nothing is written and nothing is logged.
            if (vmInfo.isCpeProvisioned()) {
                String transientState = "ResyncNGVC";
                vmInfo.setCpOpMetaDataInADLDS(new CpOpMetaData(SVIConstants.SviOperation.refresh, transientState, required, false));
            }
        } catch (Exception e) {
            log.debug("Failed to schedule resync for VM {} in pool {} ", vmInfo.getName(), poolInfo.getName(), e);
        }
    }

    /**
     * Checks if a specific VM has a power operation scheduled which includes power on, power off,
     * shutdown, restart and refresh.
     *
     * @param vmInfo The VM to check
     * @return true if the VM has any scheduled power operation
     */
    public static boolean hasPendingPowerOperation(final VmInformation vmInfo) throws Exception {
        // vmInfo must not be null. Exceptions from the lookup propagate to the caller.
        SVIConstants.SviOperation pendingOperation = vmInfo.getSviPendingOperation();
        if (pendingOperation == null) {
            return false;
        }
        // Any other pending operation, such as a delete, does not count as a power operation.
        return  pendingOperation.equals(SVIConstants.SviOperation.powerOn) ||
                pendingOperation.equals(SVIConstants.SviOperation.powerOff) ||
                pendingOperation.equals(SVIConstants.SviOperation.shutdown) ||
                pendingOperation.equals(SVIConstants.SviOperation.restart) ||
                pendingOperation.equals(SVIConstants.SviOperation.refresh);
    }


    /**
     * Clear CP Operation Metadata from ADLDS.
     *
     * @param vmInfo The VM to clear the operation for
     */
    public static void clearCpOpMetaDataInADLDS(final VmInformation vmInfo) throws Exception{
        try {
            // Writing null removes the metadata instead of storing an empty value.
            vmInfo.setCpOpMetaDataInADLDS(null); //clear the pending operation metadata in ADLDS
            if (log.isDebugEnabled()) {
                log.debug("CPOpsMetadata is cleared for VM {}", vmInfo.getName());
            }
        } catch (Exception e) {
            log.error("Failed to clear pending power operation for VM {} from LDAP: {}",
                    vmInfo.getName(), e.getMessage());
            // Unlike the schedulers, a failure here is rethrown after logging, so callers must
            // handle it.
            throw e;
        }
    }

    /**
     * Verify if LDAP has added/removed/changed VM:CP_OP_METADATA attribute.
     * @param nameValuePairsADLDS - the name value pairs from ADLDS
     * @param nameValuePairs - the name value pairs received from svi ldapHandler
     * @param vmName - the VM name for logging
     * @return true if the metadata appeared or changed in LDAP
     */
    public static boolean notifyLdapTriggeredOp(java.util.Map<String, String> nameValuePairsADLDS, java.util.Map<String, String> nameValuePairs, String vmName) {
        // Check if CP op metadata appeared, changed, or was removed in LDAP
        boolean invokeLDAPNotifiedOp = false;

        // The key only has to be present. A key mapped to null still counts as present and takes
        // the branches below.
        if (nameValuePairsADLDS != null && nameValuePairsADLDS.containsKey(CpeOpHelper.CP_OP_METADATA_KEY)) {
            String ldapOpMetadata = nameValuePairsADLDS.get(CpeOpHelper.CP_OP_METADATA_KEY);

            // With no local snapshot yet, any metadata in LDAP counts as new and triggers the
            // operation.
            if (nameValuePairs == null) {
                log.debug("VM {}: First time seeing CP_OP_METADATA_KEY in LDAP. Value: {}",
                        vmName, ldapOpMetadata);
                invokeLDAPNotifiedOp = true;
            } else {
                String localOpMetadata = nameValuePairs.get(CpeOpHelper.CP_OP_METADATA_KEY);

                if (localOpMetadata == null) {
                    log.debug("VM {}: CP_OP_METADATA_KEY newly appeared in LDAP. New value: {}",
                            vmName, ldapOpMetadata);
                    invokeLDAPNotifiedOp = true;
                } else if (!localOpMetadata.equals(ldapOpMetadata)) {
                    log.debug("VM {}: CP_OP_METADATA_KEY changed in LDAP. Old value: {}, New value: {}",
                            vmName, localOpMetadata, ldapOpMetadata);
                    invokeLDAPNotifiedOp = true;
                } else {
                    log.trace("VM {}: CP_OP_METADATA_KEY unchanged. Value: {}",
                            vmName, ldapOpMetadata);
                    invokeLDAPNotifiedOp = false;
                }
            }
        } else {
            // CP op metadata is not in LDAP - log if it was present locally and thus cleared from LDAP
            if (nameValuePairs != null && nameValuePairs.containsKey(CpeOpHelper.CP_OP_METADATA_KEY)) {
                log.debug("VM {}: CP_OP_METADATA_KEY was cleared from LDAP", vmName);
            }
            // Removal from LDAP is logged but never triggers an operation.
            invokeLDAPNotifiedOp = false;
        }
        return invokeLDAPNotifiedOp;
    }


}

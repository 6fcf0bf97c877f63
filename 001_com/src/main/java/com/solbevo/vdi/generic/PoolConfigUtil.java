/*
 * Static helpers that read a PoolInformation and choose between its current settings and the
 * pending values staged for a push-image operation. Priming lookups let the caller pick current or
 * pending. Unprime lookups prefer pending values and fall back to current ones. Resource-pool and
 * network lookups use pending values only on the internal template path. Pending network,
 * workload-container and storage lists come from prefixed keys in the pending push-image attribute
 * map. Internal template VM names are built from a prefix, a shortened pool name and a random
 * UUID.
 */
package com.solbevo.vdi.generic;

import com.solbevo.vdi.adamwrapper.objects.DesktopPool;
import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public final class PoolConfigUtil {
    private static final Logger log = Logger.getLogger(PoolConfigUtil.class);
    private static final String SEPARATOR = "-";
    private static final String INTERNAL_TEMPLATE_NAME_PREFIX = "it";
    /**
     * Pool names longer than this many characters are cut to this length before going into an
     * internal template name.
     */
    private static final int IT_VM_AND_TEMPLATE_NAME_MAX_LENGTH = 4;
    private PoolConfigUtil() {
    }

    /**
     * With isCurrent true this returns the current domain connection DN. Otherwise it returns the
     * pending domain account id, or logs a warning and returns null when none is staged, so
     * callers on the pending path must handle null.
     */
    public static String getDomainForPriming(boolean isCurrent, PoolInformation pool) {
        String poolName = pool.getName();

        if (isCurrent) {
            log.debug("Retrieving the current domain account for the initial publish operation of pool '{}'.", poolName);
            return pool.getNgvcDomainConnectionDN();
        }

        log.debug("Retrieving the pending domain account for the push image operation of pool '{}'.", poolName);
        return Optional.ofNullable(pool.getPendingDomainAccountId())
                .orElseGet(() -> {
                    log.warn("Pending domain account is missing for pool '{}'.", poolName);
                    return null;
                });
    }

    /**
     * The pending AD container comes from the pendingAdContainerRDN key. The result is null, with
     * a warning, when either the attribute map or that key is missing.
     */
    public static String getADContainerForPriming(boolean isCurrent, PoolInformation pool) {
        String poolName = pool.getName();

        if (isCurrent) {
            log.debug("Retrieving the current AD container for the initial publish operation of pool '{}'.", poolName);
            return pool.getContainerPathRDN();
        }

        log.debug("Retrieving the pending AD container for the push operation operation of pool '{}'.", poolName);
        return Optional.ofNullable(pool.getPendingPushImageAttributes())
                .map(attrs -> attrs.get("pendingAdContainerRDN"))
                .orElseGet(() -> {
                    log.warn("Pending push image attributes or AD container missing for pool '{}'.", poolName);
                    return null;
                });
    }

    /**
     * Prefers the pending domain account so an unprime matches what a push staged, and falls back
     * to the current domain connection DN when nothing is pending.
     */
    public static String getDomainForUnprime(PoolInformation pool) {
        String pendingDomainAccountDN = pool.getPendingDomainAccountId();
        return pendingDomainAccountDN != null ? pendingDomainAccountDN : pool.getNgvcDomainConnectionDN();
    }

    /**
     * A present attribute map without the pendingAdContainerRDN key also falls back to the current
     * container path.
     */
    public static String getADContainerForUnprime(PoolInformation pool) {
        Map<String, String> pendingAttrs = pool.getPendingPushImageAttributes();
        String pendingADContainer = pendingAttrs != null ? pendingAttrs.get("pendingAdContainerRDN") : null;
        return pendingADContainer != null ? pendingADContainer : pool.getContainerPathRDN();
    }

    /**
     * Boolean.valueOf gives true only for the text "true" in any letter case, so a null map, a
     * missing addVtpm key or any other value all give false.
     */
    public static boolean isvTPMEnabled(Map<String, String> computeProfileMap) {
        return Optional.ofNullable(computeProfileMap)
                       .map(map -> map.get("addVtpm"))
                       .map(Boolean::valueOf)
                       .orElse(false);
    }

    /**
     * True when the current operation marks the pending parent image as held, or when a pending
     * image exists whose parent image state is READY_HELD.
     */
    public static boolean isSelectiveResync(PoolInformation pool) {
        return pool.getNgvcOperation().isPendingParentImageHeld()
                || (pool.getPendingImage() != null
                && DesktopPool.ImageState.READY_HELD == pool.getPendingImage().getParentImageState());

    }

    /**
     * Reads the internal template's moid from the pending or the current server pool flags map,
     * and gives null when the key is absent.
     */
    public static String getItVmMoid(PoolInformation pool, boolean isPending) {
        return isPending ? pool.getPendingServerPoolFlagsMap().get("internal-template-moid")
                : pool.getServerPoolFlagsMap().get("internal-template-moid");
    }

    public static String getItVmName(PoolInformation pool, boolean isPending) {
        return isPending ? pool.getPendingServerPoolFlagsMap().get("internal-template-name")
                : pool.getServerPoolFlagsMap().get("internal-template-name");
    }

    /**
     * Example: pool "Finance" gives "it-Fina" followed directly by the UUID text, with no
     * separator between the trimmed name and the UUID.
     */
    public static String buildItVmName(PoolInformation poolInformation) {
        return String.format("%s%s%s%s", INTERNAL_TEMPLATE_NAME_PREFIX, SEPARATOR, getTrimmedPoolName(poolInformation), UUID.randomUUID().toString());
    }

    /**
     * Names of four characters or fewer are returned unchanged, so "Sales" becomes "Sale" while
     * "HR" stays "HR".
     */
    public static String getTrimmedPoolName(PoolInformation poolInformation) {
        String poolName = poolInformation.getName();
        if (poolName.length() > IT_VM_AND_TEMPLATE_NAME_MAX_LENGTH) {
            poolName = poolName.substring(0, IT_VM_AND_TEMPLATE_NAME_MAX_LENGTH);
        }
        return poolName;
    }

    /**
     * Only on the internal template path can a pending resource pool win. If both values are null,
     * Objects.requireNonNullElse throws NullPointerException.
     */
    public static String getResourcePool(PoolInformation pool, boolean isIt) {
        String pendingResourcePool = isIt ? getPendingResourcePool(pool) : null;
        return Objects.requireNonNullElse(pendingResourcePool, pool.getVmResourcePool());
    }

    @SuppressWarnings("java:S1874")
    public static String getPendingResourcePool(PoolInformation pool) {
        Map<String, String> pushImageAttributes = pool.getPendingPushImageAttributes();
        // The stored pendingResourcePoolId text goes through Utility.extractValueFromKeyValuePair
        // before it is returned. A null attribute map yields null.
        return  pushImageAttributes != null ?
                Utility.extractValueFromKeyValuePair(pushImageAttributes.get("pendingResourcePoolId")) : null;
    }

    @SuppressWarnings("java:S1874")
    public static List<String> getPendingNetwork(PoolInformation pool) {
        Map<String, String> pushImageAttributes = pool.getPendingPushImageAttributes();

        // A missing attribute map gives a new mutable empty list, whereas the stream's toList
        // result below is unmodifiable.
        if (pushImageAttributes == null) {
            return new ArrayList<>();
        }

        // Every key starting with pendingNetworkId adds its value, so several numbered keys yield
        // several networks, in the map's iteration order.
        return pushImageAttributes.entrySet().stream()
                .filter(e -> e.getKey().startsWith("pendingNetworkId"))
                .map(Map.Entry::getValue)
                .toList();
    }

    @SuppressWarnings("java:S1874")
    public static List<String> getPendingWorkloadContainer(PoolInformation pool) {
        Map<String, String> pushImageAttributes = pool.getPendingPushImageAttributes();

        if (pushImageAttributes == null) {
            return new ArrayList<>();
        }

        // Same prefix scan as the network lookup, here over keys starting with
        // pendingWorkloadContainer.
        return pushImageAttributes.entrySet().stream()
                .filter(e -> e.getKey().startsWith("pendingWorkloadContainer"))
                .map(Map.Entry::getValue)
                .toList();
    }

    @SuppressWarnings("java:S1874")
    public static List<String> getPendingStorage(PoolInformation pool) {
        Map<String, String> pushImageAttributes = pool.getPendingPushImageAttributes();

        if (pushImageAttributes == null) {
            return new ArrayList<>();
        }

        // Same prefix scan over keys starting with pendingStorage.
        return pushImageAttributes.entrySet().stream()
                .filter(e -> e.getKey().startsWith("pendingStorage"))
                .map(Map.Entry::getValue)
                .toList();
    }

    public static boolean shouldUseParentImageNetwork(PoolInformation pool, boolean isIt) {
        // On the internal template path the staged pendingUseParentImageNetwork flag decides, and
        // a missing map or flag counts as false.
        if (isIt) {
            Map<String, String> pendingAttrs = pool.getPendingPushImageAttributes();
            return pendingAttrs != null && Boolean.parseBoolean(pendingAttrs.get("pendingUseParentImageNetwork"));
        }

        // Outside that path, the parent image network is used only when the pool has no network
        // label specs, null or empty.
        List<String> networkAttributes = pool.getNetLabelSpecs();
        return networkAttributes == null || networkAttributes.isEmpty();

    }
}

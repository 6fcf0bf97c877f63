package com.solbevo.vdi.generic.model;

import java.util.Map;

/**
 * Capacity snapshot for a network.
 */
public final class NetworkCapacity {

    /** Ordered candidate names for the free-address counter in the network's additional data. */
    private static final String[] FREE_KEYS = {
        "num_free_ips", "numFreeIPs", "numFreeIps", "available"
    };

    /** Ordered candidate names for the assigned-address counter in the network's additional data. */
    private static final String[] ASSIGNED_KEYS = {
        "num_assigned_ips", "numAssignedIPs", "numAssignedIps", "used"
    };

    /** Ordered candidate names for the IPAM-registration flag in the network's additional data. */
    private static final String[] IPAM_KEYS = {
        "ipam_managed", "ipamManaged"
    };

    /**
     * Unit a {@link NetworkCapacity} snapshot is expressed in.
     */
    public enum CapacityUnit {
        IP_ADDRESSES, PORTS, UNKNOWN
    }

    private final String providerId;
    private final String networkId;
    private final Boolean ipamManaged;
    private final Integer available;
    private final Integer used;
    private final CapacityUnit unit;
    private final long fetchedAtMillis;

    public NetworkCapacity(String providerId, String networkId,
            Boolean ipamManaged, Integer available, Integer used,
            CapacityUnit unit, long fetchedAtMillis) {
        this.providerId = providerId;
        this.networkId = networkId;
        this.ipamManaged = ipamManaged;
        this.available = available;
        this.used = used;
        // A null unit is stored as UNKNOWN, so getUnit never returns null.
        this.unit = unit != null ? unit : CapacityUnit.UNKNOWN;
        this.fetchedAtMillis = fetchedAtMillis;
    }

    /**
     * Interprets a generic {@link NetworkDetails} as a capacity snapshot.
     *
     * <p>The free/assigned counters are located among the additional data keys, and the
     * {@link CapacityUnit} is {@link CapacityUnit#IP_ADDRESSES} only when a free counter
     * was read; otherwise it is {@link CapacityUnit#UNKNOWN} and
     * {@link #hasProviderMetrics()} is {@code false}.
     *
     * @param providerId        the connector/provider id to stamp on the snapshot
     * @param requestedId       the id the caller asked for; used as a fallback when the
     *                          payload carries no id of its own
     * @param details           the generic network payload; never {@code null}
     * @param fetchedAtMillis   the epoch-millisecond stamp stored on the snapshot
     */
    public static NetworkCapacity from(String providerId, String requestedId,
            NetworkDetails details, long fetchedAtMillis) {
        Map<String, Object> nd = details.getAdditionalData();
        Integer free = readInt(nd, FREE_KEYS);
        Integer assigned = readInt(nd, ASSIGNED_KEYS);

        // Prefer an explicit flag if the provider reported one. Otherwise an
        // observed free counter implies address-level (IPAM) semantics; without
        // a counter the flag stays null.
        Boolean ipam = readBoolean(nd, IPAM_KEYS);
        // With additional data {"numFreeIPs": "12"} and no flag, free is 12, ipam becomes TRUE and
        // the unit is IP_ADDRESSES.
        if (ipam == null && free != null) {
            ipam = Boolean.TRUE;
        }

        CapacityUnit unit = free != null ? CapacityUnit.IP_ADDRESSES : CapacityUnit.UNKNOWN;

        // The id in the payload wins over the requested id.
        String netId = (details.getId() != null) ? details.getId() : requestedId;
        return new NetworkCapacity(providerId, netId, ipam, free, assigned, unit, fetchedAtMillis);
    }

    /** Reads the first present numeric value among the candidate keys, else {@code null}. */
    private static Integer readInt(Map<String, Object> nd, String[] candidates) {
        if (nd == null || nd.isEmpty()) {
            return null;
        }
        for (String key : candidates) {
            Object value = nd.get(key);
            if (value == null) {
                continue;
            }
            // Numbers are narrowed with intValue, so 3.9 becomes 3 and a long outside int range
            // wraps.
            if (value instanceof Number number) {
                return number.intValue();
            }
            try {
                // Text is trimmed, so " 7 " gives 7; text such as "7.5" fails and the next
                // candidate key is tried.
                return Integer.valueOf(value.toString().trim());
            } catch (NumberFormatException ignored) {
                // try the next candidate
            }
        }
        return null;
    }

    /** Reads the first present boolean value among the candidate keys, else {@code null}. */
    private static Boolean readBoolean(Map<String, Object> nd, String[] candidates) {
        if (nd == null || nd.isEmpty()) {
            return null;
        }
        for (String key : candidates) {
            Object value = nd.get(key);
            // Text other than "true" or "false" in any case, for example "yes", is ignored and the
            // next key is tried.
            if (value instanceof Boolean bool) {
                return bool;
            }
            if (value != null) {
                String s = value.toString().trim();
                if ("true".equalsIgnoreCase(s)) {
                    return Boolean.TRUE;
                }
                if ("false".equalsIgnoreCase(s)) {
                    return Boolean.FALSE;
                }
            }
        }
        return null;
    }

    /**
     * {@code true} only when a provider-reported free-address number is present
     * and the network is not explicitly marked as not IPAM-managed.
     */
    public boolean hasProviderMetrics() {
        // A null ipamManaged counts as managed; only an explicit FALSE disables the metrics.
        return available != null && !Boolean.FALSE.equals(ipamManaged);
    }

    /** The free counter when known, never below {@code 0}; {@code 0} otherwise. */
    public int getHeadroom() {
        // A negative counter such as -3 yields 0.
        return available != null ? Math.max(available, 0) : 0;
    }

    public String getProviderId() {
        return providerId;
    }

    public String getNetworkId() {
        return networkId;
    }

    public Boolean getIpamManaged() {
        return ipamManaged;
    }

    public Integer getAvailable() {
        return available;
    }

    public Integer getUsed() {
        return used;
    }

    public CapacityUnit getUnit() {
        return unit;
    }

    public long getFetchedAtMillis() {
        return fetchedAtMillis;
    }

    @Override
    public String toString() {
        return String.format(
                "NetworkCapacity{networkId=%s, ipamManaged=%s, available=%s, used=%s, unit=%s, fetchedAt=%d}",
                networkId, ipamManaged, available, used, unit, fetchedAtMillis);
    }
}

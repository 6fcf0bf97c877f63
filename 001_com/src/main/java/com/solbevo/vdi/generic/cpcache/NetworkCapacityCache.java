package com.solbevo.vdi.generic.cpcache;

import com.solbevo.vdi.generic.model.NetworkCapacity;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide singleton. Entries are keyed by provider and network together, so the same network
 * id under two providers is stored twice.
 */
public final class NetworkCapacityCache {

    private static final NetworkCapacityCache INSTANCE = new NetworkCapacityCache();
    private final Map<String, NetworkCapacity> cache = new ConcurrentHashMap<>();

    private NetworkCapacityCache() {
    }

    public static NetworkCapacityCache getInstance() {
        return INSTANCE;
    }

    /**
     * Inserts or updates a NetworkCapacity entry only if the incoming data
     * is not older than the existing data.
     *
     * @param providerId   provider identifier
     * @param networkId    network identifier
     * @param incoming NetworkCapacity
     */
    public void putIfNewer(String providerId, String networkId, NetworkCapacity incoming) {
        if (providerId == null || providerId.isBlank() ||
                networkId == null  || networkId.isBlank() ||
                incoming == null) {
            return;
        }

        String cacheKey = buildCacheKey(providerId, networkId);
        // compute runs atomically per key, so two concurrent writers cannot let an older snapshot
        // overwrite a newer one.
        cache.compute(cacheKey, (k, existing) -> {
            if (existing == null) return incoming;

            // Ties go to the incoming value, so re-putting data with the same fetch time replaces
            // the stored instance.
            if (incoming.getFetchedAtMillis() >= existing.getFetchedAtMillis()) {
                return incoming;
            }
            return existing;
        });
    }

    private String buildCacheKey(String providerId, String networkId) {
        return providerId + ":" + networkId;
    }

    /**
     * Returns the cached capacity for a given network ID if it is still fresh;
     * a stale entry is evicted.
     *
     * @param providerId provider identifier
     * @param networkId network identifier
     * @param nowMillis current time in milliseconds since epoch
     * @param ttlMillis time-to-live for cache entries in milliseconds
     * @return the capacity value if present and fresh, otherwise empty
     */
    public Optional<NetworkCapacity> getIfFresh(
            String providerId,
            String networkId,
            long nowMillis,
            long ttlMillis
    ) {
        if (providerId == null || providerId.isBlank()
                || networkId == null  || networkId.isBlank()
                || ttlMillis < 0L) {
            // A negative TTL returns empty without evicting anything.
            return Optional.empty();
        }

        String cacheKey = buildCacheKey(providerId, networkId);
        NetworkCapacity cached = cache.get(cacheKey);

        if (cached == null) {
            return Optional.empty();
        }

        if (isFresh(cached, nowMillis, ttlMillis)) {
            return Optional.of(cached);
        }

        // The two-argument remove evicts only if the key still maps to this stale instance, so a
        // fresher value put concurrently survives.
        cache.remove(cacheKey, cached);
        return Optional.empty();
    }

    /**
     * Bulk mode: returns only fresh entries.
     *
     * @param providerId   provider identifier
     * @param networkIds networks identifiers
     * @param nowMillis current time in milliseconds since epoch
     * @param ttlMillis time-to-live for cache entries in milliseconds
     * @return a map of network IDs to their fresh capacity values
     */
    public Map<String, NetworkCapacity> getFreshBulk(
            String providerId,
            Collection<String> networkIds,
            long nowMillis,
            long ttlMillis
    ) {
        if (providerId == null || providerId.isBlank()
                || networkIds == null || networkIds.isEmpty()
                || ttlMillis < 0L) {
            return Collections.emptyMap();
        }

        Map<String, NetworkCapacity> fresh = new HashMap<>();

        for (String networkId : networkIds) {
            // Null or blank ids are skipped. Duplicate ids collapse to one map entry.
            if (networkId == null || networkId.isBlank()) {
                continue;
            }

            Optional<NetworkCapacity> capacity =
                    getIfFresh(providerId, networkId, nowMillis, ttlMillis);

            capacity.ifPresent(c -> fresh.put(networkId, c));
        }

        return fresh;
    }

    /**
     * Freshness check.
     */
    private boolean isFresh(NetworkCapacity capacity, long nowMillis, long ttlMillis) {
        // With fetchedAt=1000 and ttl=5000, the entry is fresh up to now=6000 inclusive and stale
        // at 6001. A fetch time later than now gives a negative age and counts as fresh.
        return (nowMillis - capacity.getFetchedAtMillis()) <= ttlMillis;
    }
}

package com.solbevo.vdi.generic.network;

import com.solbevo.vdi.adamwrapper.objects.CapacityProvider;
import com.solbevo.vdi.adamwrapper.utilities.Utility;
import com.solbevo.vdi.desktoptracker.PoolInformation;
import com.solbevo.vdi.desktoptracker.VmInformation;
import com.solbevo.vdi.exception.NetworkAssignmentPersistenceException;
import com.solbevo.vdi.generic.PoolConfigUtil;
import com.solbevo.vdi.generic.cdf.util.DiscoveryOperationsHelper;
import com.solbevo.vdi.generic.cpcache.NetworkCapacityCache;
import com.solbevo.vdi.generic.model.NetworkCapacity;
import com.solbevo.vdi.generic.model.NetworkDetails;
import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.api.enums.Feature;
import com.solbevo.vdi.provider.api.query.Filter;
import com.solbevo.vdi.provider.api.query.LogicalOperator;
import com.solbevo.vdi.provider.api.query.Operator;
import com.solbevo.vdi.provider.api.query.ResourceQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

/**
 * Resolves a VM's network from GCPD network metadata and provider capacity.
 * <p>
 * Input is a {@link CapacityProvider} and {@link PoolInformation} / {@link VmInformation} context.
 * Output: Returns the resolved network id or null when unavailable.
 * How: Tries the existing VM-level network assignment first; when absent or out of capacity, resolves a network
 *      from GCPD attributes (pending vs assigned) and persists the resolved value on the VM.
 */
public final class NetworkAssignmentService {
	private static final Logger LOGGER = Logger.getLogger(NetworkAssignmentService.class);
	private static final NetworkAssignmentService INSTANCE = new NetworkAssignmentService();
	private static final String FALLBACK_POOL_LOCK_KEY = "__GLOBAL_POOL_LOCK__";
	private static final long NETWORK_CAPACITY_TTL_MILLIS = 15_000L;
	private final ConcurrentMap<String, ReentrantLock> poolLocks = new ConcurrentHashMap<>();

	private NetworkAssignmentService() {
	}

	/**
	 * Returns the singleton instance of the network assignment service.
	 *
	 * @return shared NetworkAssignmentService instance
	 */
	public static NetworkAssignmentService getInstance() {
		return INSTANCE;
	}

	/**
	 * Assign a network for the given VM based on GCPD attributes and cached capacity metrics.
	 *
	 * <p><b>How:</b>
	 * <ol>
	 *   <li>Build the candidate list from GCPD network attributes (pending vs assigned).</li>
	 *   <li>Snapshot usage and prefetch provider capacity metrics in bulk.</li>
	 *   <li>Keep the existing network if it still has headroom; otherwise select the candidate with the
	 *       highest positive headroom and persist it to the VM.</li>
	 * </ol>
	 * </p>
	 *
	 * @param poolInfo         current pool information
	 * @param vmInfo           VM whose network is being resolved
	 * @param capacityProvider capacity provider context for provider metrics
	 * @param isPendingCandidates true to use pending network candidates
	 * @return resolved network id or canonical name, or {@code null} if unavailable
	 */
	public String assignNetwork(
		final PoolInformation poolInfo,
		final VmInformation vmInfo,
		final CapacityProvider capacityProvider,
		final boolean isPendingCandidates
	) {
		final List<NetworkCandidate> candidates = buildCandidates(poolInfo, isPendingCandidates);
		if (candidates.isEmpty()) {
			LOGGER.debug(
				"No candidate networks for pool {} (pendingCandidates={})",
				(poolInfo != null ? poolInfo.getName() : "null"),
				isPendingCandidates
			);
			return null;
		}

		// All assignment and headroom checks for one pool run under the same lock. Without it, two
		// VMs could read the same usage snapshot and both take the last free slot on a network.
		final ReentrantLock lock = lockForPool(poolInfo);
		lock.lock();

		try {
			final String existing = getAssignedNetworkId(vmInfo);
			final Optional<Map<String, Integer>> usageOpt = countGcUsageByNetwork(poolInfo);
			// No usage snapshot means no assignment. The caller gets null and the VM's stored
			// network is left unchanged.
			if (usageOpt.isEmpty()) {
				return null;
			}
			final Map<String, Integer> gcUsage = usageOpt.get();

			final Map<String, NetworkCapacity> capacityByNetworkId = prefetchCapacitiesBulk(capacityProvider, candidates);

			if (isCandidateNetwork(existing, candidates)) {
				final NetworkCandidate existingCandidate = findCandidateById(existing, candidates);
				if (existingCandidate != null) {
					// The VM being placed is already counted in the usage snapshot under its
					// current network, so one is taken off before testing whether it can stay. For
					// example, provider headroom 5 with usage 5 becomes usage 4, giving a headroom
					// of 1, so the VM keeps its network. The floor at zero covers a snapshot that
					// did not count this VM.
					final Map<String, Integer> usageIfStaying = new HashMap<>(gcUsage);
					final int current = usageIfStaying.getOrDefault(existing, 0);
					usageIfStaying.put(existing, Math.max(current - 1, 0));
					final int stayHeadroom = headroomFromPrefetch(existingCandidate, usageIfStaying, capacityByNetworkId);

					if (stayHeadroom > 0) {
						return existing;
					}

					LOGGER.info(
						"Existing network {} for VM {} is at/over capacity for pool {} (pendingCandidates={}); selecting alternate network.",
						existing,
						vmInfo.getName(),
						(poolInfo != null ? poolInfo.getName() : "null"),
						isPendingCandidates
					);
				}
			} else if (existing != null) {
				LOGGER.info(
					"Existing network {} for VM {} is not in candidate list for pool {} (pendingCandidates={}); reassigning by least-loaded policy.",
					existing,
					vmInfo.getName(),
					(poolInfo != null ? poolInfo.getName() : "null"),
					isPendingCandidates
				);
			} else {
				LOGGER.info(
					"No VM-level network assignment for VM {}. Resolving from candidate list for pool {} (pendingCandidates={}) and persisting to VM.",
					(vmInfo != null ? vmInfo.getName() : "null"),
					(poolInfo != null ? poolInfo.getName() : "null"),
					isPendingCandidates
				);
			}

			NetworkCandidate chosen = null;
			int bestHeadroom = Integer.MIN_VALUE;

			for (final NetworkCandidate candidate : candidates) {
				final int prefetchedHeadroom = headroomFromPrefetch(candidate, gcUsage, capacityByNetworkId);
				final NetworkCandidate evaluated = candidate.withHeadroom(prefetchedHeadroom);

				if (evaluated.headroom() <= 0) {
					continue;
				}

				// The strict comparison means that on a tie the earlier candidate keeps its place,
				// so spec order breaks ties.
				if (chosen == null || evaluated.headroom() > bestHeadroom) {
					chosen = evaluated;
					bestHeadroom = evaluated.headroom();
				}
			}

			if (chosen == null) {
				LOGGER.error(
					"All networks exhausted for pool {} (pendingCandidates={})",
					(poolInfo != null ? poolInfo.getName() : ""),
					isPendingCandidates
				);
				return null;
			}

			// This avoids rewriting the VM when the pick matches what is already stored.
			if (chosen.id().equals(existing)) {
				return existing;
			}

			// A failed write throws NetworkAssignmentPersistenceException to the caller. The
			// finally block still releases the pool lock.
			persistAssignment(vmInfo, chosen.id());
			return chosen.id();
		} finally {
			lock.unlock();
		}
	}

	private NetworkCandidate findCandidateById(final String networkId, final List<NetworkCandidate> candidates) {
		if (networkId == null || candidates == null) {
			return null;
		}

		for (final NetworkCandidate candidate : candidates) {
			if (networkId.equals(candidate.id())) {
				return candidate;
			}
		}

		return null;
	}

	private ReentrantLock lockForPool(final PoolInformation poolInfo) {
		final String key = poolLockKey(poolInfo);
		return poolLocks.computeIfAbsent(key, ignored -> new ReentrantLock());
	}

	private String poolLockKey(final PoolInformation poolInfo) {
		if (poolInfo == null) {
			return FALLBACK_POOL_LOCK_KEY;
		}

		final String dn = poolInfo.getNormalizedItemDn();
		if (dn != null && !dn.isBlank()) {
			return dn;
		}

		final String name = poolInfo.getName();
		if (name != null && !name.isBlank()) {
			return name;
		}

		// Every pool with no usable DN or name shares this one key, so those pools serialise with
		// one another.
		return FALLBACK_POOL_LOCK_KEY;
	}

	private boolean isCandidateNetwork(final String networkId, final List<NetworkCandidate> candidates) {
		if (networkId == null || networkId.isBlank() || candidates == null || candidates.isEmpty()) {
			return false;
		}

		for (final NetworkCandidate candidate : candidates) {
			if (networkId.equals(candidate.id())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Extract the currently assigned network id from VM label storage.
	 *
	 * <p><b>How:</b> First use the stored VM network id; if missing, read the legacy {@code network_id}
	 * from stored labels and return {@code null} if absent.</p>
	 *
	 * @param vmInfo VM metadata holder carrying network labels
	 * @return currently assigned network id or {@code null} when none recorded
	 */
	public String getAssignedNetworkId(final VmInformation vmInfo) {
		if (vmInfo == null) {
			return null;
		}

		try {
			// A stored resolved id wins over the legacy label, even when it is blank. Any error
			// reading it counts as no assignment.
			final String resolved = vmInfo.getResolvedNetworkId();
			if (resolved != null) {
				return resolved;
			}

			final Map<String, String> labels = vmInfo.getNetworkLabelsByNic();
			if (labels == null || labels.isEmpty()) {
				return null;
			}

			final String legacy = labels.get("network_id");
			if (legacy != null && !legacy.isBlank()) {
				return legacy;
			}
			return null;
		} catch (final Exception e) {
			LOGGER.warn("Error reading resolved network assignment for VM {}", vmInfo.getName(), e);
			return null;
		}
	}

	/**
	 * Persist the chosen network assignment for the VM.
	 *
	 * <p><b>How:</b> Store the chosen id via {@code setResolvedNetworkId}.</p>
	 *
	 * @param vmInfo VM information to update
	 * @param networkId network id or canonical name to persist
	 */
	private void persistAssignment(final VmInformation vmInfo, final String networkId) {
		try {
		    vmInfo.setResolvedNetworkId(networkId);
		} catch (final Exception e) {
			LOGGER.error("Failed to persist resolved network for VM {} to {}", vmInfo.getName(), networkId, e);
			throw new NetworkAssignmentPersistenceException("Failed to persist resolved network assignment", e);
		}
	}

	/**
	 * Build the candidate list from GCPD attributes for the current pool assignment state.
	 *
	 * <p><b>How:</b> Uses pending attributes when {@code isPending} is true; otherwise uses
	 * assigned attributes. Falls back to assigned attributes if pending is empty.</p>
	 *
	 * <p><b>Where:</b> Used by assignment and priming resolution.</p>
	 *
	 * @param poolInfo  pool information containing network label specs
	 * @param isPending whether to use pending network attributes
	 * @return ordered list of candidate network identifiers with caps
	 */
	private List<NetworkCandidate> buildCandidates(final PoolInformation poolInfo, final boolean isPending) {
		final List<NetworkCandidate> candidates = new ArrayList<>();
		List<String> specs = isPending
			? PoolConfigUtil.getPendingNetwork(poolInfo)
			: poolInfo.getNetLabelSpecs();

		// The assigned specs are used only when pending specs were requested and came back null or
		// empty.
		if ((specs == null || specs.isEmpty()) && isPending) {
			specs = poolInfo.getNetLabelSpecs();
			if (specs != null && !specs.isEmpty()) {
				LOGGER.info(
					"Pending network candidates are empty for pool {}; falling back to pool-level network label attributes.",
					poolInfo.getName()
				);
			}
		}

		if (specs == null || specs.isEmpty()) {
			return candidates;
		}

		for (final String spec : specs) {
			final Map<String, String> parsed = Utility.parseNetworkAttribute(spec);
			// The network id is preferred over the name. A spec with neither is skipped, so the
			// candidate list can be shorter than the spec list.
			String networkRef = parsed.get("network_id");
			if (networkRef == null || networkRef.isBlank()) {
				networkRef = parsed.get("name");
			}
			if (networkRef == null || networkRef.isBlank()) {
				continue;
			}
			final Integer maxVms = readMaxVms(spec);
			// -1 marks a candidate with no admin cap; see headroomFromPrefetch.
			candidates.add(new NetworkCandidate(networkRef, (maxVms != null) ? maxVms : -1));
		}

		return candidates;
	}

	private String extractValueFromNetworkSpec(final String spec, final String key) {
		if (spec == null || key == null || key.isBlank()) {
			return null;
		}

		// Pairs are separated by ';'. Each pair splits at its first '=' if it has one, otherwise
		// at its first ':'. For example, "adminLimit=10;name:net-a" yields 10 for adminLimit. Keys
		// match exactly after trimming, and an empty value counts as absent.
		final String[] pairs = spec.split(";");
		for (final String pair : pairs) {
			if (pair == null || pair.isBlank()) {
				continue;
			}

			String[] kv = null;
			if (pair.contains("=")) {
				kv = pair.split("=", 2);
			} else if (pair.contains(":")) {
				kv = pair.split(":", 2);
			} else {
				continue;
			}

			if (kv.length != 2) {
				continue;
			}

			final String k = kv[0].trim();
			final String v = kv[1].trim();
			if (key.equals(k)) {
				return v.isEmpty() ? null : v;
			}
		}

		return null;
	}

	/**
	 * Resolve a destination network for priming based on GCPD attributes and provider headroom.
	 *
	 * <p><b>How:</b>
	 * <ol>
	 *   <li>Build candidates from GCPD (pending vs assigned).</li>
	 *   <li>Snapshot usage and prefetch capacity metrics.</li>
	 *   <li>Select the candidate with the highest positive headroom.</li>
	 * </ol>
	 * </p>
	 *
	 * @param poolInfo         current pool information
	 * @param isPending        whether to use pending network attributes
	 * @param capacityProvider capacity provider context for provider metrics
	 * @return resolved network id, or {@code null} if no capacity is available
	 */
	public String resolveNetworkForPriming(final PoolInformation poolInfo, final boolean isPending, final CapacityProvider capacityProvider) {
		final List<NetworkCandidate> candidates = buildCandidates(poolInfo, isPending);
		if (candidates.isEmpty()) {
			LOGGER.warn(
				"No candidate networks for priming in pool {} (pending={})",
				poolInfo.getName(),
				isPending
			);
			return null;
		}

		final ReentrantLock lock = lockForPool(poolInfo);
		lock.lock();

		try {
			final Optional<Map<String, Integer>> usageOpt = countGcUsageByNetwork(poolInfo);
			if (usageOpt.isEmpty()) {
				return null;
			}
			final Map<String, Integer> gcUsage = usageOpt.get();

			final Map<String, NetworkCapacity> capacityByNetworkId = prefetchCapacitiesBulk(capacityProvider, candidates);
			NetworkCandidate chosen = null;
			int bestHeadroom = Integer.MIN_VALUE;
			for (final NetworkCandidate candidate : candidates) {
				final NetworkCandidate evaluated = candidate.withHeadroom(headroomFromPrefetch(candidate, gcUsage, capacityByNetworkId));
				if (evaluated.headroom() <= 0) {
					continue;
				}
				if (chosen == null || evaluated.headroom() > bestHeadroom) {
					chosen = evaluated;
					bestHeadroom = evaluated.headroom();
				}
			}

			if (chosen == null) {
				LOGGER.error(
					"All networks exhausted for priming in pool {} (pending={})",
					poolInfo.getName(),
					isPending
				);
				return null;
			}
			LOGGER.info(
				"Priming in pool {} resolved to network {} (headroom: {}, pending: {})",
				poolInfo.getName(),
				chosen.id(),
				chosen.headroom(),
				isPending
			);
			return chosen.id();
		} finally {
			lock.unlock();
		}
	}

	public boolean hasHeadroomForPrimingNetwork(
		final PoolInformation poolInfo,
		final boolean isPendingCandidates,
		final CapacityProvider capacityProvider,
		final String networkId
	) {
		if (networkId == null || networkId.isBlank()) {
			return false;
		}

		final List<NetworkCandidate> candidates = buildCandidates(poolInfo, isPendingCandidates);
		// The id is matched against spec references as written, and the check ends with false
		// before any lock is taken when it is not a candidate.
		final NetworkCandidate candidate = findCandidateById(networkId, candidates);
		if (candidate == null) {
			return false;
		}

		final ReentrantLock lock = lockForPool(poolInfo);
		lock.lock();
		try {
			final Optional<Map<String, Integer>> usageOpt = countGcUsageByNetwork(poolInfo);
			if (usageOpt.isEmpty()) {
				return false;
			}

			final Map<String, Integer> gcUsage = usageOpt.get();
			final Map<String, NetworkCapacity> capacityByNetworkId = prefetchCapacitiesBulk(capacityProvider, candidates);
			final int headroom = headroomFromPrefetch(candidate, gcUsage, capacityByNetworkId);
			// This uses full usage, with no discount for a VM already placed on this network.
			return headroom > 0;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Read the maximum VM cap for a network attribute.
	 *
	 * <p><b>How:</b> Reads {@code adminLimit} first, then {@code availableCount} if present. Returns
	 * {@code null} when not specified.</p>
	 *
	 * <p><b>Where:</b> Used to initialize admin caps in candidate list construction.</p>
	 *
	 * @param spec raw GCPD network attribute string
	 * @return parsed max VM cap, or {@code null} when absent or unparsable
	 */
	private Integer readMaxVms(final String spec){
		// adminLimit takes precedence over availableCount. A value that is not numeric is logged
		// and treated as no cap.
		String value = extractValueFromNetworkSpec(spec, "adminLimit");
		if (value == null || value.isBlank()) {
			value = extractValueFromNetworkSpec(spec, "availableCount");
		}

		if (value == null || value.isBlank()) {
			return null;
		}

		try {
			return Integer.valueOf(value);
		} catch (final NumberFormatException e) {
			LOGGER.warn("Unparseable network capacity value in spec: {}", spec);
			return null;
		}
	}

	/**
	 * Snapshot current VM usage per network within a pool.
	 *
	 * <p><b>What:</b> Reads all VMs in the pool and counts assignments per network id.</p>
	 *
	 * <p><b>How:</b> Acquires a read lock, iterates VMs, resolves assigned network id, and aggregates.</p>
	 *
	 * @param poolInfo pool information containing preloaded VMs
	 * @return optional usage map keyed by assigned network id, empty if lock fails
	 */
	private Optional<Map<String, Integer>> countGcUsageByNetwork(final PoolInformation poolInfo) {
		// If the read lock cannot be taken, the result is empty and every caller returns null or
		// false instead of assigning with unknown usage.
		if (!poolInfo.lockForRead()) {
			LOGGER.warn(
				"Skipping network assignment for pool {}: usage snapshot unavailable due to read lock failure",
				poolInfo.getName()
			);
			return Optional.empty();
		}

		try {
			final Map<String, Integer> usage = new HashMap<>();
			for (final VmInformation vm : poolInfo.getVms()) {
				final String assignedNetwork = getAssignedNetworkId(vm);
				// VMs with no assignment or a blank one are not counted against any network.
				if (assignedNetwork == null || assignedNetwork.isBlank()) {
					continue;
				}
				usage.merge(assignedNetwork, 1, Integer::sum);
			}
			return Optional.of(usage);
		} finally {
			poolInfo.releaseReadLock();
		}
	}

	/**
	 * Bulk fetch capacities for multiple network candidates, using cache where fresh.
	 *
	 * <p><b>How:</b>
	 * <ol>
	 *   <li>Resolve candidate identifiers to canonical ids.</li>
	 *   <li>Load fresh entries from cache.</li>
	 *   <li>Fetch missing ids from provider and update cache.</li>
	 * </ol>
	 * </p>
	 *
	 * @param capacityProvider capacity provider context
	 * @param candidates       candidates to resolve
	 * @return map of canonical id and candidate reference to network capacity (may be empty on errors)
	 */
	private Map<String, NetworkCapacity> prefetchCapacitiesBulk(
		final CapacityProvider capacityProvider,
		final List<NetworkCandidate> candidates
	) {
		final Map<String, NetworkCapacity> result = new HashMap<>();
		if (capacityProvider == null || candidates == null || candidates.isEmpty()) {
			return result;
		}

		final String providerId = capacityProvider.getCn();
		// One timestamp serves both the freshness check and the stamp on newly fetched entries. An
		// entry older than 15 seconds is fetched again.
		final long now = System.currentTimeMillis();
		final Map<String, String> nameToIdMapping = resolveNamesToCanonicalIds(providerId, candidates);
		// Names are mapped to canonical ids, and the LinkedHashSet drops duplicates while keeping
		// spec order. An id with no mapping passes through unchanged, which also happens when the
		// network list call failed.
		final Set<String> normalizedIds = candidates.stream()
			.map(c -> nameToIdMapping.getOrDefault(c.id(), c.id()))
			.filter(id -> id != null && !id.isBlank())
			.collect(Collectors.toCollection(LinkedHashSet::new));
		if (normalizedIds.isEmpty()) {
			return result;
		}

		final NetworkCapacityCache cache = NetworkCapacityCache.getInstance();
		final Map<String, NetworkCapacity> freshFromCache = cache.getFreshBulk(providerId, normalizedIds, now, NETWORK_CAPACITY_TTL_MILLIS);
		result.putAll(freshFromCache);

		final Set<String> missingIds = new LinkedHashSet<>(normalizedIds);
		missingIds.removeAll(freshFromCache.keySet());
		if (missingIds.isEmpty()) {
			return withCandidateRefs(result, candidates, nameToIdMapping);
		}

		final Map<String, NetworkCapacity> fetched = fetchCapacitiesGuaranteeingCoverage(providerId, missingIds, now);
		for (final Map.Entry<String, NetworkCapacity> entry : fetched.entrySet()) {
			result.put(entry.getKey(), entry.getValue());
			// Fetched results replace a cached entry only when they are newer, so a slower
			// concurrent fetch does not overwrite a later value.
			cache.putIfNewer(providerId, entry.getKey(), entry.getValue());
		}

		return withCandidateRefs(result, candidates, nameToIdMapping);
	}

	private static Map<String, NetworkCapacity> withCandidateRefs(
		final Map<String, NetworkCapacity> result,
		final List<NetworkCandidate> candidates,
		final Map<String, String> nameToIdMapping
	) {
		for (final NetworkCandidate candidate : candidates) {
			final String canonicalId = nameToIdMapping.getOrDefault(candidate.id(), candidate.id());
			final NetworkCapacity capacity = (canonicalId != null) ? result.get(canonicalId) : null;
			if (capacity != null) {
				result.putIfAbsent(candidate.id(), capacity);
			}
		}
		return result;
	}

	private ResourceQuery buildNetworkIdQuery(final Set<String> networkIds) {
		final Filter.Builder builder = Filter.builder().combineWith(LogicalOperator.OR);
		for (final String id : networkIds) {
			builder.add("network.id", Operator.EQ, id);
		}
		return ResourceQuery.of().filter(builder.build()).build();
	}

	private Map<String, String> resolveNamesToCanonicalIds(
		final String providerId,
		final List<NetworkCandidate> candidates
	) {
		final Map<String, String> nameToId = new HashMap<>();

		// Single list call for name mapping
		final List<NetworkDetails> allNetworks = fetchNetworks(ResourceQuery.of().build(), providerId);
		// Both the name and the id map to the canonical id, so a spec may refer to a network
		// either way. When two networks share a name, the one listed last wins.
		for (final NetworkDetails network : safeList(allNetworks)) {
			final String canonicalId = network.getId();
			final String name = network.getName();
			if (name != null && !name.isBlank()) {
				nameToId.put(name, canonicalId);
			}
			if (canonicalId != null && !canonicalId.isBlank()) {
				nameToId.put(canonicalId, canonicalId);
			}
		}

		return nameToId;
	}

	private int headroomFromPrefetch(
		final NetworkCandidate candidate,
		final Map<String, Integer> gcUsage,
		final Map<String, NetworkCapacity> capacityByNetworkId
	) {
		final NetworkCapacity capacity = capacityByNetworkId.get(candidate.id());

		final int usage = gcUsage.getOrDefault(candidate.id(), 0);
		if (capacity != null && capacity.hasProviderMetrics()) {
			// Provider metrics win over the admin cap. The result is provider headroom minus the
			// VMs this pool already has on the network, floored at zero. For example, headroom 8
			// with usage 3 gives 5.
			return Math.max(capacity.getHeadroom() - usage, 0);
		}

		final int maxVms = candidate.adminMaxVms();
		// A cap of -1 (no adminLimit or availableCount, an unparsable value, or any negative
		// number) counts as a fixed headroom of 1. Such a network always stays selectable, but it
		// never outranks a capped network that has 2 or more free slots.
		if (maxVms < 0) {
			return 1;
		}
		// With a cap of 10 and usage 7 this gives 3. A cap of 0 always gives 0, so that network is
		// never chosen.
		return Math.max(maxVms - usage, 0);
	}

	private Map<String, NetworkCapacity> fetchCapacitiesGuaranteeingCoverage(
		final String providerId,
		final Set<String> missingIds,
		final long now
	) {
		final Map<String, NetworkCapacity> fetched = new HashMap<>();
		if (missingIds.isEmpty()) {
			return fetched;
		}

		// The first pass sends one OR query for all missing ids. Ids it did not return are retried
		// one at a time below. Any id still unresolved is left out of the map, and its headroom
		// then comes from the admin cap.
		final List<NetworkDetails> bulk = fetchNetworks(buildNetworkIdQuery(missingIds), providerId);
		final Set<String> resolved = new LinkedHashSet<>();
		for (final NetworkDetails details : safeList(bulk)) {
			if (details == null || details.getId() == null) {
				continue;
			}
			final String id = details.getId();
			// Results that were not requested are ignored, so they never enter the cache or the
			// result.
			if (!missingIds.contains(id)) {
				continue;
			}
			fetched.put(id, NetworkCapacity.from(providerId, id, details, now));
			resolved.add(id);
		}

		final Set<String> unresolved = new LinkedHashSet<>(missingIds);
		unresolved.removeAll(resolved);
		for (final String id : unresolved) {
			final ResourceQuery oneIdQuery = ResourceQuery.of()
				.filter(Filter.builder().add("network.id", Operator.EQ, id).build())
				.build();
			final List<NetworkDetails> single = fetchNetworks(oneIdQuery, providerId);
			for (final NetworkDetails details : safeList(single)) {
				if (details == null || !id.equals(details.getId())) {
					continue;
				}
				fetched.put(id, NetworkCapacity.from(providerId, id, details, now));
				break;
			}
		}

		return fetched;
	}

	private List<NetworkDetails> fetchNetworks(final ResourceQuery query, final String providerId) {
		// Any provider error becomes an empty list. Capacity lookups then fall back to admin caps
		// instead of failing the assignment.
		try {
			return DiscoveryOperationsHelper.getResources(
				providerId,
				Feature.NETWORK,
				discoveryOperations -> discoveryOperations.listNetworks(query),
				NetworkDetails.class
			);
		} catch (final Exception e) {
			LOGGER.warn("Unable to fetch network capacity for provider {}", providerId, e);
			return Collections.emptyList();
		}
	}

	private static <T> List<T> safeList(final List<T> list) {
		return list != null ? list : Collections.emptyList();
	}

	/**
	 * Internal lightweight candidate representation for admin attributes and runtime headroom.
	 */
	private static final class NetworkCandidate {
		private final String id;
		private final int adminMaxVms;
		private final int headroom;

		NetworkCandidate(final String id, final int adminMaxVms) {
			this(id, adminMaxVms, -1);
		}

		private NetworkCandidate(final String id, final int adminMaxVms, final int headroom) {
			this.id = id;
			this.adminMaxVms = adminMaxVms;
			this.headroom = headroom;
		}

		String id() {
			return id;
		}

		int adminMaxVms() {
			return adminMaxVms;
		}

		int headroom() {
			return headroom;
		}

		NetworkCandidate withHeadroom(final int headroom) {
			return new NetworkCandidate(id, adminMaxVms, headroom);
		}

		@Override
		public String toString() {
			return String.format("NetworkCandidate{id=%s, adminMaxVms=%d, headroom=%d}", id, adminMaxVms, headroom);
		}
	}
}

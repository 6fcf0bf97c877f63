package com.solbevo.vdi.provider.api.config;

import com.solbevo.vdi.provider.api.enums.DiskType;
import com.solbevo.vdi.provider.api.enums.OperationType;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * Configures performance-related settings for various operations in the infrastructure provider.
 *
 * <p>This class defines the execution time for each operation type to help with estimating how long
 * each operation might take and manage long-lived jobs effectively. It also configures the timeout
 * for each operation to ensure that operations do not run indefinitely and to enforce time limits
 * for operations.
 */
public class PerformanceConfig {
	/**
	 * Map to store execution times for each operation type. The key is the OperationType and the value
	 * maps an optional subtype to the execution time in seconds.
	 */
	private final EnumMap<OperationType, Map<String, Integer>> opExecutionTimeMap;

	/**
	 * Map to store timeouts for each operation type. The key is the OperationType and the value maps
	 * an optional subtype to the timeout in minutes.
	 */
	private final EnumMap<OperationType, Map<String, Integer>> opTimeoutMap;

	/** Default key used when no subtype specific override is provided. */
	private static final String DEFAULT_KEY = "";

	/** Constructor to initialize the maps and set default values. */
	public PerformanceConfig() {
		// Both maps must exist before the default setters run, because those setters clear the
		// maps and then write into them.
		this.opExecutionTimeMap = new EnumMap<>(OperationType.class);
		this.opTimeoutMap = new EnumMap<>(OperationType.class);
		setDefaultExecutionTimes();
		setDefaultTimeouts();
	}

	/**
	 * Sets the default execution time for a specific operation type.
	 *
	 * @param opType the operation type
	 * @param timeInSeconds the execution time in seconds
	 */
	public void setExecutionTime(OperationType opType, Integer timeInSeconds) {
		// Execution times are in seconds, while timeouts elsewhere in this class are in minutes.
		setExecutionTime(opType, DEFAULT_KEY, timeInSeconds);
	}

	/**
	 * Sets the execution time for a specific operation type in seconds and optional subtype.
	 *
	 * @param opType the operation type (entity identifier)
	 * @param subType optional subtype (e.g., disk type) - can be null for default
	 * @param timeInSeconds the execution time in seconds
	 */
	public void setExecutionTime(OperationType opType, String subType, Integer timeInSeconds) {
		// Validation comes before computeIfAbsent, so a rejected call never leaves an empty
		// sub-map behind.
		if (timeInSeconds == null || timeInSeconds < 1) {
			throw new IllegalArgumentException("Execution time must be a positive integer.");
		}
		// A null subtype and the default key share one slot, so setting either one replaces the
		// other.
		opExecutionTimeMap
				.computeIfAbsent(opType, new java.util.function.Function<OperationType, Map<String, Integer>>() {
					@Override
					public Map<String, Integer> apply(OperationType k) {
						return new HashMap<>();
					}
				})
				.put(subType == null ? DEFAULT_KEY : subType, timeInSeconds);
	}

	/**
	 * Gets the default execution time for a specific operation type.
	 *
	 * @param opType the operation type
	 * @return the default execution time in seconds
	 */
	public Integer getExecutionTime(OperationType opType) {
		return getExecutionTime(opType, DEFAULT_KEY);
	}

	/**
	 * Gets the execution time for a specific operation type and optional subtype. Falls back to the
	 * default subtype when a subtype specific time is not configured.
	 *
	 * @param opType the operation type (entity identifier)
	 * @param subType optional subtype (e.g., disk type)
	 * @return the execution time in seconds
	 */
	public Integer getExecutionTime(OperationType opType, String subType) {
		Map<String, Integer> subMap = opExecutionTimeMap.get(opType);
		// Operation types with no execution time set, which after construction means any type not
		// listed in the defaults, return null rather than a fallback.
		if (subMap == null) return null;
		String key = (subType == null ? DEFAULT_KEY : subType);
		Integer value = subMap.get(key);
		// The fallback applies only when a subtype was requested. For example, CLONE_VM with
		// DiskType.FULL's string gives 180 seconds, while any other disk type falls back to 30.
		if (value == null && subType != null) {
			// fallback to default
			value = subMap.get(DEFAULT_KEY);
		}
		return value;
	}

	/**
	 * Sets the default timeout for a specific operation type.
	 *
	 * @param opType the operation type
	 * @param timeInMinutes the timeout in minutes
	 */
	public void setTimeout(OperationType opType, Integer timeInMinutes) {
		setTimeout(opType, DEFAULT_KEY, timeInMinutes);
	}

	/**
	 * Sets the timeout for a specific operation type in minutes and optional subtype.
	 *
	 * @param opType the operation type (entity identifier)
	 * @param subType optional subtype (e.g., disk type)
	 * @param timeInMinutes the timeout in minutes
	 */
	public void setTimeout(OperationType opType, String subType, Integer timeInMinutes) {
		// The positivity rule matches the one for execution times, but the unit here is minutes.
		if (timeInMinutes == null || timeInMinutes < 1) {
			throw new IllegalArgumentException("Timeout must be a positive integer.");
		}
		opTimeoutMap
				.computeIfAbsent(opType, new java.util.function.Function<OperationType, Map<String, Integer>>() {
					@Override
					public Map<String, Integer> apply(OperationType k) {
						return new HashMap<>();
					}
				})
				.put(subType == null ? DEFAULT_KEY : subType, timeInMinutes);
	}

	/**
	 * Gets the timeout for a specific operation type.
	 *
	 * @param opType the operation type
	 * @return the timeout in minutes
	 */
	public Integer getTimeout(OperationType opType) {
		return getTimeout(opType, DEFAULT_KEY);
	}

	/**
	 * Gets the timeout for a specific operation type and optional subtype. Falls back to the default
	 * subtype value if subtype specific timeout isn't configured.
	 *
	 * @param opType the operation type (entity identifier)
	 * @param subType optional subtype (e.g., disk type)
	 * @return the timeout in minutes
	 */
	public Integer getTimeout(OperationType opType, String subType) {
		Map<String, Integer> subMap = opTimeoutMap.get(opType);
		if (subMap == null) return null;
		String key = (subType == null ? DEFAULT_KEY : subType);
		Integer value = subMap.get(key);
		// For example, a full-disk CLONE_VM gets 30 minutes, while other subtypes fall back to the
		// 10-minute default.
		if (value == null && subType != null) {
			value = subMap.get(DEFAULT_KEY);
		}
		return value;
	}

	/**
	 * Resets the execution times to their default values.
	 */
	public void setDefaultExecutionTimes() {

		// Clearing first also discards subtype overrides set by callers, not only the default
		// entries.
		opExecutionTimeMap.clear();

		setExecutionTime(OperationType.CREATE_CONTAINERS, 10);
		setExecutionTime(OperationType.DELETE_CONTAINERS, 10);
		setExecutionTime(OperationType.CREATE_TEMPLATES, 30);
		setExecutionTime(OperationType.DELETE_TEMPLATES, 30);
		// The full-disk clone is estimated at 180 s (3 min), well under its 30-minute timeout. The
		// subtype key is DiskType.FULL's string, so lookups must pass that same string.
		setExecutionTime(OperationType.CLONE_VM, 30);

		// Clone VM disk-type specific execution times
		setExecutionTime(OperationType.CLONE_VM, DiskType.FULL.toString(), 180);

		setExecutionTime(OperationType.GET_VM, 10);
		setExecutionTime(OperationType.UPDATE_VM, 10);
		setExecutionTime(OperationType.DELETE_VM, 10);
		setExecutionTime(OperationType.POWER_ON_VM, 30);
		setExecutionTime(OperationType.POWER_OFF_VM, 10);
		setExecutionTime(OperationType.SHUTDOWN_VM, 30);
		setExecutionTime(OperationType.RESTART_VM, 60);
		setExecutionTime(OperationType.RESET_VM, 60);
		setExecutionTime(OperationType.CREATE_VM_SNAPSHOT, 30);
		setExecutionTime(OperationType.REVERT_VM_SNAPSHOT, 30);
		setExecutionTime(OperationType.DELETE_VM_SNAPSHOT, 30);

		setExecutionTime(OperationType.LIST_VM, 60);
	}

	/**
	 * Resets the timeouts for all operation types to their default values.
	 */
	public void setDefaultTimeouts() {

		// Clearing drops caller overrides, including subtype-specific ones, before the defaults
		// are written again.
		opTimeoutMap.clear();

		for (OperationType opType : OperationType.values()) {
			// Every operation type gets 10 minutes here. Only the full-disk CLONE_VM subtype is
			// raised to 30 minutes afterwards.
			setTimeout(opType, 10);
		}

		// Clone VM disk-type specific overrides
		setTimeout(OperationType.CLONE_VM, DiskType.FULL.toString(), 30);
	}
}

package com.solbevo.vdi.provider.api.config;

import com.solbevo.vdi.provider.api.enums.OperationType;

import java.util.EnumMap;

/**
 * Configures batch processing settings for various operations in the provider. This class defines
 * the maximum number of concurrent requests that can be processed for each operation type.
 */
public class BatchConfig {

	/**
	 * Map to store batch sizes for each operation type. The key is the OperationType and the value is
	 * the batch size (number of concurrent requests).
	 */
	private final EnumMap<OperationType, Integer> opBatchSizeMap;

	/**
	 * Creates a configuration with a default batch size of 1 for every operation type. Specific
	 * operations can be overridden afterwards using the setter methods.
	 */
	public BatchConfig() {
		// With a size of 1 per operation type, requests are handled one at a time until an
		// override is set.
		this(1); // Default batch size is 1, can be overridden by setter methods
	}

	/**
	 * Constructor that allows setting a specific default batch size for all operation types.
	 *
	 * @param defaultBatchSize the default batch size to set for all operation types
	 * @throws IllegalArgumentException if the batch size is null or less than 1
	 */
	public BatchConfig(Integer defaultBatchSize) {
		this.opBatchSizeMap = new EnumMap<>(OperationType.class);
		// After construction every OperationType has an entry, so getBatchSize returns null only
		// for a null type.
		setDefaultBatchSize(defaultBatchSize);
	}

	/**
	 * Sets the batch size for a specific operation type.
	 *
	 * @param opType the operation type
	 * @param batchSize the batch size to set
	 * @throws IllegalArgumentException if the batch size is null or less than 1
	 */
	public void setBatchSize(OperationType opType, Integer batchSize) {
		// The check runs before the put, so an invalid size never replaces an existing value.
		if (batchSize == null || batchSize < 1) {
			throw new IllegalArgumentException("Batch size must be a positive integer.");
		}
		opBatchSizeMap.put(opType, batchSize);
	}

	/**
	 * Gets the batch size for a specific operation type.
	 *
	 * @param opType the operation type
	 * @return the batch size for the specified operation type
	 */
	public Integer getBatchSize(OperationType opType) {
		return opBatchSizeMap.get(opType);
	}

	/**
	 * Sets the default batch size for all operation types. Also called by the constructor.
	 *
	 * @param batchSize the default batch size to set
	 */
	public void setDefaultBatchSize(Integer batchSize) {

		// This overwrites every per-operation override set earlier. An invalid size fails on the
		// first type, before anything changes.
		for (OperationType opType : OperationType.values()) {
			setBatchSize(opType, batchSize);
		}
	}
}

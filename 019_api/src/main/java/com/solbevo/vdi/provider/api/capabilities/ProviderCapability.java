package com.solbevo.vdi.provider.api.capabilities;

import com.solbevo.vdi.provider.api.config.BatchConfig;
import com.solbevo.vdi.provider.api.config.FieldConfiguration;
import com.solbevo.vdi.provider.api.config.OperationPlan;
import com.solbevo.vdi.provider.api.config.PerformanceConfig;
import com.solbevo.vdi.provider.api.config.RateLimitSettings;
import com.solbevo.vdi.provider.api.enums.Feature;
import com.solbevo.vdi.provider.api.enums.OperationalCapabilityType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import lombok.Getter;

/**
 * Represents the capabilities of an infrastructure provider, including supported features, field
 * configurations, and operational workflows.
 *
 * <p>This class encapsulates the following information:
 *
 * <ul>
 *   <li><b>Supported Features:</b> A set of {@link Feature} objects representing the features
 *       supported by the provider.
 *   <li><b>Field Configurations:</b> A map of {@link Feature} to {@link FieldConfiguration}
 *       objects, defining the fields, validations, and filters for each feature.
 *   <li><b>Operational Workflows:</b> A map of {@link OperationalCapabilityType} to {@link
 *       OperationPlan} objects, describing the workflows for supported operations.
 * </ul>
 */
@Getter
public final class ProviderCapability {

	private final Map<Feature, FieldConfiguration> fieldConfiguration;
	private final Map<OperationalCapabilityType, OperationPlan> operationalWorkflows;

	@Getter private final BatchConfig batchConfig;
	@Getter private final PerformanceConfig performanceConfig;
	@Getter private final RateLimitSettings rateLimitSettings;

	public ProviderCapability(
			Map<Feature, FieldConfiguration> fieldConfiguration,
			Map<OperationalCapabilityType, OperationPlan> operationalWorkflows) {
		Objects.requireNonNull(fieldConfiguration, "fieldConfiguration must not be null");
		// The map is copied before being wrapped, so the caller can change its own map afterwards
		// without affecting this capability. The wrapper makes every getter's result read-only.
		this.fieldConfiguration = Collections.unmodifiableMap(new HashMap<>(fieldConfiguration));
		Objects.requireNonNull(operationalWorkflows, "operationalWorkflows must not be null");
		this.operationalWorkflows = Collections.unmodifiableMap(new HashMap<>(operationalWorkflows));

		// These three settings always start from their class defaults and are never taken from the
		// constructor. They are mutable and returned as the same instance, so a change made
		// through a getter is seen by every holder of this capability.
		this.batchConfig = new BatchConfig();
		this.performanceConfig = new PerformanceConfig();
		this.rateLimitSettings = new RateLimitSettings();
	}

	public Set<Feature> getFeatures() {
		// Features are exactly the keys of the field configuration. A feature cannot be reported
		// without also having a configuration entry.
		return fieldConfiguration.keySet();
	}

	public Map<Feature, FieldConfiguration> getFieldConfiguration() {
		return fieldConfiguration;
	}

	public Optional<OperationPlan> getOperationExecutionPlan(OperationalCapabilityType type) {
		Objects.requireNonNull(type, "OperationalCapabilityType must not be null");
		// A type with no workflow yields an empty Optional. A key mapped to null also yields
		// empty, even though isOperationalCapabilitySupported reports true for it.
		return Optional.ofNullable(operationalWorkflows.get(type));
	}

	public boolean isOperationalCapabilitySupported(OperationalCapabilityType type) {
		Objects.requireNonNull(type, "OperationalCapabilityType must not be null");
		return operationalWorkflows.containsKey(type);
	}

	public Set<OperationalCapabilityType> getOperationalCapabilities() {
		return operationalWorkflows.keySet();
	}

	public Map<OperationalCapabilityType, OperationPlan> getOperationalWorkflows() {
		return operationalWorkflows;
	}
}

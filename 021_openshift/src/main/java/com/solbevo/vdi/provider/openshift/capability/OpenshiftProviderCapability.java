package com.solbevo.vdi.provider.openshift.capability;

import com.solbevo.vdi.provider.api.capabilities.ProviderCapability;
import com.solbevo.vdi.provider.api.config.FieldConfiguration;
import com.solbevo.vdi.provider.api.config.OperationPlan;
import com.solbevo.vdi.provider.api.config.PerformanceConfig;
import com.solbevo.vdi.provider.api.enums.DiskType;
import com.solbevo.vdi.provider.api.enums.Feature;
import com.solbevo.vdi.provider.api.enums.OperationType;
import com.solbevo.vdi.provider.api.enums.OperationalCapabilityAttributes;
import com.solbevo.vdi.provider.api.enums.OperationalCapabilityType;
import com.solbevo.vdi.provider.api.enums.ProviderResourceIdType;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Builder for Openshift provider capabilities. Produces a {@link ProviderCapability} instance
 * containing feature configs, operational capabilities, and performance config.
 */
public final class OpenshiftProviderCapability {

  /**
   * Holds only static factory methods and is never instantiated.
   */
  private OpenshiftProviderCapability() {}

  /**
   * Creates the provider capability from an API groups list. Feature availability is derived from
   * the API groups: - GOLDEN_IMAGE is added when cdi.kubevirt.io is present - GOLDEN_IMAGE_SNAPSHOT
   * is added when snapshot.kubevirt.io is present - NETWORK is added when k8s.cni.cncf.io is
   * present - WORKLOAD_CONTAINER and VTPM are always added for OpenShift.
   *
   * @param apiGroups set of API group names discovered from the cluster, never null
   */
  public static ProviderCapability create(Set<String> apiGroups) {
    // Each feature is left out of the map when its API group is missing, rather than added without
    // a configuration.
    boolean hasCdi = apiGroups.contains("cdi.kubevirt.io");
    boolean hasSnapshot = apiGroups.contains("snapshot.kubevirt.io");
    boolean hasNad = apiGroups.contains("k8s.cni.cncf.io");

    // Built in a mutable map, then frozen by Map.copyOf below. Map.copyOf rejects null values, and
    // every builder returns a new object.
    Map<Feature, FieldConfiguration> features = new HashMap<>();
    features.put(
        Feature.WORKLOAD_CONTAINER, OpenshiftFieldConfigurationBuilder.buildWorkloadContainerConfiguration());
    features.put(Feature.VTPM, OpenshiftFieldConfigurationBuilder.buildVtpmConfiguration());
    if(hasNad)
      features.put(Feature.NETWORK, OpenshiftFieldConfigurationBuilder.buildNetworkConfiguration());

    if (hasCdi) {
      features.put(
          Feature.GOLDEN_IMAGE, OpenshiftFieldConfigurationBuilder.buildGoldenImageConfiguration());
    }
    if (hasSnapshot) {
      features.put(
          Feature.GOLDEN_IMAGE_SNAPSHOT,
          OpenshiftFieldConfigurationBuilder.buildImageSnapshotConfiguration());
    }
    ProviderCapability providerCapability =
        new ProviderCapability(
            Map.copyOf(features),
            createOperationalCapabilities());
    // Execution times are written through the config returned by getPerformanceConfig after the
    // capability has been constructed.
    setOpenshiftPerformanceConfig(providerCapability);
    return providerCapability;
  }

  private static Map<OperationalCapabilityType, OperationPlan> createOperationalCapabilities() {

    // A HashMap is needed because two entries hold null plans, and Map.of or Map.copyOf would
    // throw on them.
    Map<OperationalCapabilityType, OperationPlan> operationalWorkflows = new HashMap<>();
    operationalWorkflows.put(OperationalCapabilityType.UNIQUE_SNAPSHOT_NAME_REQUIRED, null);
    operationalWorkflows.put(OperationalCapabilityType.EXPLICIT_SNAPSHOT_DELETION_REQUIRED, null);

    // Add Provider Resource Identifier Configuration
    OperationPlan resourceIdentifierPlan =
        OperationPlan.builder()
            .attributes(
                Map.ofEntries(
                    Map.entry(
                        OperationalCapabilityAttributes.PROVIDER_RESOURCE_ID_TYPE,
                        ProviderResourceIdType.NAME.toString())))
            .build();

    // Provider resources are identified by name rather than by a separate id.
    operationalWorkflows.put(
        OperationalCapabilityType.PROVIDER_RESOURCE_IDENTIFIER, resourceIdentifierPlan);
    return operationalWorkflows;
  }

  private static void setOpenshiftPerformanceConfig(ProviderCapability providerCapability) {

    PerformanceConfig performanceConfig = providerCapability.getPerformanceConfig();

    // CLONE_VM
    performanceConfig.setExecutionTime(OperationType.CLONE_VM, 180);
    // Full-disk clones get their own time of 1200, overriding the generic CLONE_VM value of 180
    // for that disk type.
    performanceConfig.setExecutionTime(OperationType.CLONE_VM, DiskType.FULL.toString(), 1200);

    // POWER_ON_VM
    performanceConfig.setExecutionTime(OperationType.POWER_ON_VM, 60);

    // POWER_OFF_VM
    performanceConfig.setExecutionTime(OperationType.POWER_OFF_VM, 60);

    // SHUTDOWN_VM
    performanceConfig.setExecutionTime(OperationType.SHUTDOWN_VM, 60);

    // RESTART_VM
    performanceConfig.setExecutionTime(OperationType.RESTART_VM, 120);

    // RESET_VM
    performanceConfig.setExecutionTime(OperationType.RESET_VM, 120);

    // CREATE_VM_SNAPSHOT
    performanceConfig.setExecutionTime(OperationType.CREATE_VM_SNAPSHOT, 60);

    // REVERT_VM_SNAPSHOT
    performanceConfig.setExecutionTime(OperationType.REVERT_VM_SNAPSHOT, 60);

    // DELETE_VM_SNAPSHOT
    performanceConfig.setExecutionTime(OperationType.DELETE_VM_SNAPSHOT, 30);
  }
}

/*
 * Builds the static capability description of the Nutanix provider once, at class initialization.
 * It covers the request parameters, response fields and query filters for each supported feature,
 * and the operational capabilities the provider declares. buildCapability puts the per-feature
 * FieldConfiguration objects and the operational plan map into a ProviderCapability, then sets a
 * uniform timeout on it before it is stored. Every caller of getCapability receives that same
 * object.
 */
package com.solbevo.vdi.provider.nutanix;

import com.solbevo.vdi.provider.api.capabilities.ProviderCapability;
import com.solbevo.vdi.provider.api.config.ApiRequestParameterDefinition;
import com.solbevo.vdi.provider.api.config.FieldConfiguration;
import com.solbevo.vdi.provider.api.config.OperationPlan;
import com.solbevo.vdi.provider.api.config.QueryFilterDefinition;
import com.solbevo.vdi.provider.api.config.ResponseFieldDefinition;
import com.solbevo.vdi.provider.api.config.rule.ValidationRules;
import com.solbevo.vdi.provider.api.enums.Feature;
import com.solbevo.vdi.provider.api.enums.FieldType;
import com.solbevo.vdi.provider.api.enums.ImageType;
import com.solbevo.vdi.provider.api.enums.OperationType;
import com.solbevo.vdi.provider.api.enums.OperationalCapabilityAttributes;
import com.solbevo.vdi.provider.api.enums.OperationalCapabilityType;
import com.solbevo.vdi.provider.api.enums.VmContainerType;
import com.solbevo.vdi.provider.api.query.Operator;
import com.solbevo.vdi.provider.api.util.ProviderConstants;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NutanixCapability {

    /**
     * This runs during class initialization, so buildCapability runs exactly once, and a failure
     * there surfaces as a class initialization error.
     */
    private static final ProviderCapability CAPABILITY = buildCapability();

    public static ProviderCapability getCapability() {
        return CAPABILITY;
    }

    private static ProviderCapability buildCapability() {
        // Map.of yields an immutable map that rejects null keys and values; only these four
        // features get a field configuration, and any other feature has no entry here.
        Map<Feature, FieldConfiguration> fieldConfiguration = Map.of(
                Feature.COMPUTE_CONTAINER, getComputeContainerFieldConfiguration(),
                Feature.GOLDEN_IMAGE, getGoldenImageFieldConfiguration(),
                Feature.NETWORK, getNetworkFieldConfiguration(),
                Feature.GOLDEN_IMAGE_SNAPSHOT, getGoldenImageSnapshotFieldConfiguration()
        );

        Map<OperationalCapabilityType, OperationPlan> operationalWorkflows = createOperationalCapabilities();
        ProviderCapability providerCapability = new ProviderCapability(fieldConfiguration, operationalWorkflows);
        // This changes the performance config of an already built capability, so it must follow
        // the ProviderCapability constructor and come before the object is returned and stored.
        updatePerformanceConfig(providerCapability);
        return providerCapability;
    }

    private static void updatePerformanceConfig(ProviderCapability capability) {
        for (OperationType operationType : OperationType.values()) {
            // Every OperationType gets the same timeout value of 15; a new enum constant picks it
            // up automatically because the loop walks values().
            capability.getPerformanceConfig().setTimeout(operationType, 15);
        }
    }

    private static Map<OperationalCapabilityType, OperationPlan> createOperationalCapabilities() {
        // A HashMap is used because two capabilities map to null, which Map.of or Map.ofEntries
        // would reject with a NullPointerException.
        Map<OperationalCapabilityType, OperationPlan> operationalWorkflows = new HashMap<>();

        // The golden image plan carries one attribute naming the supported image type as the
        // string form of TEMPLATE_VM_WITH_SNAPSHOT.
        OperationPlan goldenImagePlan = OperationPlan.builder()
                .attributes(Map.ofEntries(Map.entry(OperationalCapabilityAttributes.GOLDEN_IMAGE_TYPE, ImageType.TEMPLATE_VM_WITH_SNAPSHOT.toString())))
                .build();
        operationalWorkflows.put(OperationalCapabilityType.SUPPORTED_GOLDEN_IMAGE_TYPE, goldenImagePlan);
        // A null plan declares the capability as present with no attributes; a lookup of this key
        // returns null, so presence has to be tested with containsKey rather than a null check.
        operationalWorkflows.put(OperationalCapabilityType.EXPLICIT_SNAPSHOT_DELETION_REQUIRED, null);

        // The VM container plan names KEY_VALUE_ITEM, in its toString form, as the container type.
        OperationPlan vmContainerPlan = OperationPlan.builder()
                .attributes(Map.ofEntries(Map.entry(OperationalCapabilityAttributes.VM_CONTAINER_TYPE, VmContainerType.KEY_VALUE_ITEM.toString())))
                .build();
        operationalWorkflows.put(OperationalCapabilityType.SUPPORTED_VM_CONTAINER_TYPE, vmContainerPlan);
        operationalWorkflows.put(OperationalCapabilityType.ACPI_POWER_OPERATIONS, null);

        return operationalWorkflows;
    }

    private static FieldConfiguration getComputeContainerFieldConfiguration() {
        // Lookup is by a single required string id that must not be blank; the golden image and
        // snapshot features use the same request shape.
        List<ApiRequestParameterDefinition> request = List.of(
                ApiRequestParameterDefinition.ofString("id", true, List.of(
                        ValidationRules.notBlank()))
        );

        // Nested fields under additional_data are declared as children of an object field rather
        // than at the top level.
        List<ResponseFieldDefinition> responseFields = List.of(
                ResponseFieldDefinition.ofString("id"),
                ResponseFieldDefinition.ofString("name"),
                ResponseFieldDefinition.ofString("description"),
                ResponseFieldDefinition.ofObject("additional_data", List.of(
                        ResponseFieldDefinition.ofString("type")
                ))
        );
        return new FieldConfiguration(request, responseFields);
    }

    private static FieldConfiguration getGoldenImageFieldConfiguration() {
        List<ApiRequestParameterDefinition> request = List.of(
                ApiRequestParameterDefinition.ofString("id", true, List.of(
                        ValidationRules.notBlank()))
        );

        // Golden image responses expose version_id and version_name inside additional_data.
        List<ResponseFieldDefinition> responseFields = List.of(
                ResponseFieldDefinition.ofString("id"),
                ResponseFieldDefinition.ofString("name"),
                ResponseFieldDefinition.ofString("description"),
                ResponseFieldDefinition.ofObject("additional_data", List.of(
                        ResponseFieldDefinition.ofString("version_id"),
                        ResponseFieldDefinition.ofString("version_name")
                ))
        );
        return new FieldConfiguration(request, responseFields);
    }

    private static FieldConfiguration getNetworkFieldConfiguration() {
        // Unlike the other features, the network request takes id as a non-empty list, and each
        // item is itself a required, non-blank string, as described by the last constructor
        // argument.
        List<ApiRequestParameterDefinition> request = List.of(
                new ApiRequestParameterDefinition(
            "id",                                    // name
            FieldType.LIST,                         // fieldType
            true,                                   // required
            List.of(ValidationRules.notEmpty()),    // validationRules
            null,                                   // objectChildren (null for LIST)
            null,                                   // example
            ApiRequestParameterDefinition.ofString("id", true, List.of(
                    ValidationRules.notBlank()))    // arrayItemType
        )
        );

        // Network responses add the cluster id and name, a boolean managed flag and a numeric
        // available_ip_count under additional_data.
        List<ResponseFieldDefinition> responseFields = List.of(
                ResponseFieldDefinition.ofString("id"),
                ResponseFieldDefinition.ofString("name"),
                ResponseFieldDefinition.ofString("description"),
                ResponseFieldDefinition.ofObject("additional_data", List.of(
                        ResponseFieldDefinition.ofString("type"),
                        ResponseFieldDefinition.ofString("cluster_id"),
                        ResponseFieldDefinition.ofString("cluster_name"),
                        ResponseFieldDefinition.ofBoolean("managed"),
                        ResponseFieldDefinition.ofNumber("available_ip_count")
                ))
        );

        // Networks can be filtered by compute container id or by network id, and each is compared
        // with equality only.
        List<QueryFilterDefinition> queryFilters = List.of(
                new QueryFilterDefinition(
                        ProviderConstants.COMPUTE_CONTAINER_ID,
                        FieldType.STRING,
                        List.of(Operator.EQ)
                ),
                new QueryFilterDefinition(
                        ProviderConstants.NETWORK_ID,
                        FieldType.STRING,
                        List.of(Operator.EQ)
                )
        );
        return new FieldConfiguration(request, responseFields, queryFilters);
    }

    private static FieldConfiguration getGoldenImageSnapshotFieldConfiguration() {
        List<ApiRequestParameterDefinition> request = List.of(
                ApiRequestParameterDefinition.ofString("id", true, List.of(
                        ValidationRules.notBlank()))
        );

        // Snapshot responses carry just id and name, with no additional_data block.
        List<ResponseFieldDefinition> responseFields = List.of(
                ResponseFieldDefinition.ofString("id"),
                ResponseFieldDefinition.ofString("name")
        );

        // Snapshots are filtered by their golden image id, using equality only.
        List<QueryFilterDefinition> queryFilters = List.of(
                new QueryFilterDefinition(
                        ProviderConstants.GOLDEN_IMAGE_ID,
                        FieldType.STRING,
                        List.of(Operator.EQ)
                )
        );
        return new FieldConfiguration(request, responseFields, queryFilters);
    }

    private static FieldConfiguration getStorageFieldConfiguration() {
        List<ApiRequestParameterDefinition> request = List.of(
                ApiRequestParameterDefinition.ofString("id", true, List.of(
                        ValidationRules.notBlank()))
        );

        List<ResponseFieldDefinition> responseFields = List.of(
                ResponseFieldDefinition.ofString("id"),
                ResponseFieldDefinition.ofString("name"),
                ResponseFieldDefinition.ofObject("additional_data", List.of(
                        ResponseFieldDefinition.ofString("cluster_id")
                ))
        );
        return new FieldConfiguration(request, responseFields);
    }
}

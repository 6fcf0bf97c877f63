/*
 * Builds one fixed capability description for the HPE provider when the class is initialized and
 * hands out that same instance on every call. buildCapability pairs each of eight features with a
 * field configuration, and each configuration comes from its own private method. A configuration
 * lists the request parameters with their validation rules, the response fields and, for some
 * features, the query filters they accept. createOperationalWorkflows supplies a second map from
 * operational capability type to an optional operation plan whose attributes name the chosen
 * image, identifier and container types. Both maps go into a single ProviderCapability, and
 * nothing is rebuilt afterwards.
 */
package com.solbevo.vdi.provider.hpe.capabilities;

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
import com.solbevo.vdi.provider.api.enums.OperationalCapabilityAttributes;
import com.solbevo.vdi.provider.api.enums.OperationalCapabilityType;
import com.solbevo.vdi.provider.api.enums.ProviderResourceIdType;
import com.solbevo.vdi.provider.api.enums.VmContainerType;
import com.solbevo.vdi.provider.api.query.Operator;
import com.solbevo.vdi.provider.api.util.ProviderConstants;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Centralized, statically-defined HPE capability.
 * <p>
 * - SUPPORTED_GOLDEN_IMAGE_TYPE: Only TEMPLATE_VM
 * - SUPPORTED_VM_CONTAINER_TYPE: KEY_VALUE_ITEM for VMs, NONE for templates
 */
public class HpeProviderCapability {

    /**
     * Built once during class initialization. An exception thrown by any builder below surfaces as
     * ExceptionInInitializerError the first time the class is used, not at the call site.
     */
    private static final ProviderCapability CAPABILITY = buildCapability();

    /**
     * Returns the shared instance on every call rather than a fresh copy.
     */
    public static ProviderCapability getCapability() {
        return CAPABILITY;
    }

    private static ProviderCapability buildCapability() {
        // Map.of returns an immutable map. It throws at class load on a duplicate key or a null
        // value, so each feature may appear only once and each builder must return non-null.
        // Map.of takes at most ten key-value pairs and eight are used, so more than two further
        // features would need Map.ofEntries.
        Map<Feature, FieldConfiguration> fieldConfiguration = Map.of(
            Feature.WORKLOAD_CONTAINER,   getWorkloadContainerFieldConfiguration(),
            Feature.COMPUTE_CONTAINER,    getComputeContainerFieldConfiguration(),
            Feature.GOLDEN_IMAGE,         getGoldenImageFieldConfiguration(),
            Feature.STORAGE,              getStorageFieldConfiguration(),
            Feature.NETWORK,              getNetworkFieldConfiguration(),
            Feature.STORAGE_POLICY,       getStoragePolicyFieldConfiguration(),
            Feature.DISK_TYPE,            getDiskTypeFieldConfiguration(),
            Feature.COMPUTE_PROFILE,      getComputeProfileFieldConfiguration()
        );

        return new ProviderCapability(
            fieldConfiguration,
            createOperationalWorkflows()
        );
    }

    /**
     * Each attribute value is stored as the enum constant's name, not the enum itself. For
     * example, the golden image entry holds the string TEMPLATE_VM, so a reader compares names or
     * converts back with valueOf.
     */
    private static Map<OperationalCapabilityType, OperationPlan> createOperationalWorkflows() {
        // An EnumMap is used because several entries below hold a null plan, which EnumMap accepts
        // and Map.of would reject. Its iteration follows the enum's declaration order rather than
        // insertion order.
        Map<OperationalCapabilityType, OperationPlan> workflows = new EnumMap<>(OperationalCapabilityType.class);

        // PRIME_TO_TEMPLATE: registered without an operation plan
        workflows.put(OperationalCapabilityType.PRIME_TO_TEMPLATE, null);

        // SUPPORTED_GOLDEN_IMAGE_TYPE: Only VM templates supported
        workflows.put(OperationalCapabilityType.SUPPORTED_GOLDEN_IMAGE_TYPE,
                OperationPlan.builder()
                    .attributes(Map.of(
                            OperationalCapabilityAttributes.GOLDEN_IMAGE_TYPE,
                            ImageType.TEMPLATE_VM.name()
                    ))
                    .build());

        // PROVIDER_RESOURCE_IDENTIFIER: PID
        workflows.put(OperationalCapabilityType.PROVIDER_RESOURCE_IDENTIFIER,
                OperationPlan.builder()
                    .attributes(Map.of(
                            OperationalCapabilityAttributes.PROVIDER_RESOURCE_ID_TYPE,
                            ProviderResourceIdType.PID.name()
                    ))
                    .build());

        // SUPPORTED_VM_CONTAINER_TYPE: KEY_VALUE_ITEM for VM, NONE for Template
        workflows.put(OperationalCapabilityType.SUPPORTED_VM_CONTAINER_TYPE,
                OperationPlan.builder()
                    .attributes(Map.of(
                            OperationalCapabilityAttributes.VM_CONTAINER_TYPE,
                            VmContainerType.KEY_VALUE_ITEM.name(),
                            OperationalCapabilityAttributes.TEMPLATE_CONTAINER_TYPE,
                            VmContainerType.NONE.name()
                    ))
                    .build());

        // These two snapshot entries, like PRIME_TO_TEMPLATE, are stored with a null plan. Any
        // code that reads a plan from this map must therefore handle null for these keys.
        workflows.put(OperationalCapabilityType.UNIQUE_SNAPSHOT_NAME_REQUIRED, null);
        workflows.put(OperationalCapabilityType.EXPLICIT_SNAPSHOT_DELETION_REQUIRED, null);

        // Unlike the feature map built with Map.of, the EnumMap returned here is itself
        // modifiable.
        return workflows;
    }

    // ========================================================================
    // Field Configuration Methods
    // ========================================================================

    private static FieldConfiguration getWorkloadContainerFieldConfiguration() {
        // This is the shape most features here share: one string identifier flagged true and
        // checked with notBlank.
        List<ApiRequestParameterDefinition> request = List.of(
                ApiRequestParameterDefinition.ofString(
                        ProviderConstants.WORKLOAD_CONTAINER_ID,
                        true,
                        List.of(ValidationRules.notBlank())
                )
        );

        // Workload containers expose only a string id and name in responses.
        List<ResponseFieldDefinition> responseFields = List.of(
                ResponseFieldDefinition.ofString("id"),
                ResponseFieldDefinition.ofString("name")
        );

        return new FieldConfiguration(request, responseFields);
    }

    private static FieldConfiguration getComputeProfileFieldConfiguration() {
        // The compute profile identifier uses notNull, whereas the other identifier parameters
        // here use notBlank.
        List<ApiRequestParameterDefinition> request = List.of(
                ApiRequestParameterDefinition.ofString(
                        ProviderConstants.COMPUTE_PROFILE_ID,
                        true,
                        List.of(ValidationRules.notNull())
                )
        );

        // The profile's sizing is nested under additional_data as three numeric children: cpu,
        // memory and storage.
        List<ResponseFieldDefinition> responseFields = List.of(
                ResponseFieldDefinition.ofString("id"),
                ResponseFieldDefinition.ofString("name"),
                ResponseFieldDefinition.ofObject("additional_data", List.of(
                        ResponseFieldDefinition.ofNumber("cpu"),
                        ResponseFieldDefinition.ofNumber("memory"),
                        ResponseFieldDefinition.ofNumber("storage")
                ))
        );

        return new FieldConfiguration(request, responseFields);
    }

    private static FieldConfiguration getDiskTypeFieldConfiguration() {
        // The disk type is a select parameter, and FULL_CLONE is its only option.
        List<ApiRequestParameterDefinition> request = List.of(
                ApiRequestParameterDefinition.ofSelect(
                        "disk_type",
                        true,
                        List.of("FULL_CLONE"),
                        List.of(ValidationRules.notNull())
                )
        );

        // No response fields are defined, so this feature describes request input only.
        return new FieldConfiguration(request, List.of());
    }

    private static FieldConfiguration getStoragePolicyFieldConfiguration() {
        // This is the only request parameter here flagged false, and it is given no validation
        // rules.
        List<ApiRequestParameterDefinition> request = List.of(
                ApiRequestParameterDefinition.ofString(
                        ProviderConstants.STORAGE_POLICY_ID,
                        false,
                        List.of()
                )
        );

        // The response keys reuse the storage-policy id and name constants instead of the literal
        // id and name used by the other features.
        List<ResponseFieldDefinition> responseFields = List.of(
                ResponseFieldDefinition.ofString(ProviderConstants.STORAGE_POLICY_ID),
                ResponseFieldDefinition.ofString(ProviderConstants.STORAGE_POLICY_NAME)
        );

        return new FieldConfiguration(request, responseFields);
    }

    private static FieldConfiguration getNetworkFieldConfiguration() {
        List<ApiRequestParameterDefinition> request = List.of(
                ApiRequestParameterDefinition.ofString(
                        ProviderConstants.NETWORK_ID,
                        true,
                        List.of(ValidationRules.notBlank())
                )
        );

        List<ResponseFieldDefinition> responseFields = List.of(
                ResponseFieldDefinition.ofString("id"),
                ResponseFieldDefinition.ofString("name")
        );

        // Networks can be filtered by workload container id, and equality is the only operator
        // allowed.
        List<QueryFilterDefinition> queryFilters = List.of(
                new QueryFilterDefinition(ProviderConstants.WORKLOAD_CONTAINER_ID, FieldType.STRING, List.of(Operator.EQ))
        );

        return new FieldConfiguration(request, responseFields, queryFilters);
    }

    private static FieldConfiguration getStorageFieldConfiguration() {
        List<ApiRequestParameterDefinition> request = List.of(
                ApiRequestParameterDefinition.ofString(
                        ProviderConstants.STORAGE_ID,
                        true,
                        List.of(ValidationRules.notBlank())
                )
        );

        List<ResponseFieldDefinition> responseFields = List.of(
                ResponseFieldDefinition.ofString("id"),
                ResponseFieldDefinition.ofString("name")
        );

        // Storage is filtered by compute container id rather than by workload container. Combined
        // with the compute container filter below, this forms a chain: workload container, then
        // compute container, then storage.
        List<QueryFilterDefinition> queryFilters = List.of(
                new QueryFilterDefinition(ProviderConstants.COMPUTE_CONTAINER_ID, FieldType.STRING, List.of(Operator.EQ))
        );

        return new FieldConfiguration(request, responseFields, queryFilters);
    }

    private static FieldConfiguration getGoldenImageFieldConfiguration() {
        List<ApiRequestParameterDefinition> request = List.of(
                ApiRequestParameterDefinition.ofString(
                        ProviderConstants.GOLDEN_IMAGE_ID,
                        true,
                        List.of(ValidationRules.notBlank())
                )
        );

        List<ResponseFieldDefinition> responseFields = List.of(
                ResponseFieldDefinition.ofString("id"),
                ResponseFieldDefinition.ofString("name")
        );

        // An empty filter list is passed explicitly. Workload container and compute profile use
        // the two-argument constructor instead.
        return new FieldConfiguration(request, responseFields, List.of());
    }

    private static FieldConfiguration getComputeContainerFieldConfiguration() {
        List<ApiRequestParameterDefinition> request = List.of(
                ApiRequestParameterDefinition.ofString(
                        ProviderConstants.COMPUTE_CONTAINER_ID,
                        true,
                        List.of(ValidationRules.notBlank())
                )
        );

        List<ResponseFieldDefinition> responseFields = List.of(
                ResponseFieldDefinition.ofString("id"),
                ResponseFieldDefinition.ofString("name")
        );

        // Compute containers, like networks, accept an equality filter on workload container id.
        List<QueryFilterDefinition> queryFilters = List.of(
                new QueryFilterDefinition(ProviderConstants.WORKLOAD_CONTAINER_ID, FieldType.STRING, List.of(Operator.EQ))
        );

        return new FieldConfiguration(request, responseFields, queryFilters);
    }

    /**
     * The private constructor blocks instantiation, so all access goes through getCapability.
     */
    private HpeProviderCapability() {
        // Utility class
    }
}

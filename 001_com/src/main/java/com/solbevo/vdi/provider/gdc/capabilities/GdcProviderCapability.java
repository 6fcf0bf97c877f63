/*
 * Builds the fixed capability description the GDC client reports, once per class load. It records
 * which features accept which request fields and return which response fields, which operational
 * traits apply, and how long each operation type is expected to take. buildCapability assembles
 * per-feature field configurations and a workflow map into a ProviderCapability, then fills its
 * performance config from GdcOperationTimings before storing it in a static constant.
 * getCapability returns that one shared instance on every call, and the class cannot be
 * instantiated.
 */
package com.solbevo.vdi.provider.gdc.capabilities;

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
import com.solbevo.vdi.provider.api.enums.ProviderResourceIdType;
import com.solbevo.vdi.provider.api.enums.VmContainerType;
import com.solbevo.vdi.provider.api.query.Operator;
import com.solbevo.vdi.provider.api.util.ProviderConstants;
import com.solbevo.vdi.provider.gdc.util.GdcOperationTimings;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class GdcProviderCapability {
    /**
     * Initialised during class loading; if any builder below throws, the class fails to initialise
     * and every later use of it fails too.
     */
    private static final ProviderCapability CAPABILITY = buildCapability();

    public static ProviderCapability getCapability() {
        return CAPABILITY;
    }

    private static ProviderCapability buildCapability() {
        // Map.of rejects duplicate keys and null values, so each of these five features must
        // appear exactly once with a non-null configuration, or class loading fails.
        Map<Feature, FieldConfiguration> fc = Map.of(
                Feature.WORKLOAD_CONTAINER, getWorkloadContainerFieldConfiguration(),
                Feature.GOLDEN_IMAGE, getGoldenImageFieldConfiguration(),
                Feature.DISK_TYPE, getDiskTypeFieldConfiguration(),
                Feature.COMPUTE_PROFILE, getComputeProfileFieldConfiguration(),
                Feature.VTPM, getVtpmFieldConfiguration());

        ProviderCapability pc = new ProviderCapability(fc, createOperationalWorkflows());
        // Timings are applied after construction because they are written into the performance
        // config that the built capability object holds.
        updatePerformanceConfig(pc);
        return pc;
    }

    private static void updatePerformanceConfig(ProviderCapability capability) {
        // Each operation type gets one profile; the five power-related types share
        // VM_POWER_STATE_CHANGE, and template creation uses the IMAGE_IMPORT profile.
        applyPerformanceTiming(capability, OperationType.CLONE_VM, GdcOperationTimings.CLONE_VM);
        applyPerformanceTiming(capability, OperationType.POWER_ON_VM, GdcOperationTimings.VM_POWER_STATE_CHANGE);
        applyPerformanceTiming(capability, OperationType.POWER_OFF_VM, GdcOperationTimings.VM_POWER_STATE_CHANGE);
        applyPerformanceTiming(capability, OperationType.SHUTDOWN_VM, GdcOperationTimings.VM_POWER_STATE_CHANGE);
        applyPerformanceTiming(capability, OperationType.RESTART_VM, GdcOperationTimings.VM_POWER_STATE_CHANGE);
        applyPerformanceTiming(capability, OperationType.RESET_VM, GdcOperationTimings.VM_POWER_STATE_CHANGE);
        applyPerformanceTiming(capability, OperationType.DELETE_VM, GdcOperationTimings.VM_DELETION);
        applyPerformanceTiming(capability, OperationType.CREATE_TEMPLATES, GdcOperationTimings.IMAGE_IMPORT);
    }

    private static void applyPerformanceTiming(
            ProviderCapability capability,
            OperationType operationType,
            GdcOperationTimings.TimingProfile timingProfile) {
        // The execution time is taken from the profile's timeoutSeconds and the timeout from its
        // timeoutMinutes; calling this again for the same type would overwrite both values.
        capability.getPerformanceConfig().setExecutionTime(operationType, timingProfile.timeoutSeconds());
        capability.getPerformanceConfig().setTimeout(operationType, timingProfile.timeoutMinutes());
    }

    private static Map<OperationalCapabilityType, OperationPlan> createOperationalWorkflows() {
        // An EnumMap is used because, unlike Map.of, it accepts the null values the marker entries
        // below rely on; it also iterates in enum declaration order.
        Map<OperationalCapabilityType, OperationPlan> workflows = new EnumMap<>(
                OperationalCapabilityType.class);

        // A null plan records the capability by its key alone, with no attributes or plan details.
        workflows.put(OperationalCapabilityType.PRIME_TO_TEMPLATE, null);

        // ---- Golden Image behavior ----
        workflows.put(
                OperationalCapabilityType.SUPPORTED_GOLDEN_IMAGE_TYPE,
                OperationPlan.builder()
                        .attributes(Map.of(
                                OperationalCapabilityAttributes.GOLDEN_IMAGE_TYPE, ImageType.TEMPLATE_VM.name()))
                        .build());

        // ---- Provider resource identification ----
        workflows.put(
                OperationalCapabilityType.PROVIDER_RESOURCE_IDENTIFIER,
                OperationPlan.builder()
                        .attributes(Map.of(
                                OperationalCapabilityAttributes.PROVIDER_RESOURCE_ID_TYPE,
                                ProviderResourceIdType.NAME.name()))
                        .build());

        // ---- VM / Template container behavior ----
        workflows.put(
                OperationalCapabilityType.SUPPORTED_VM_CONTAINER_TYPE,
                OperationPlan.builder()
                        .attributes(Map.of(
                                OperationalCapabilityAttributes.VM_CONTAINER_TYPE,
                                VmContainerType.NONE.name(),
                                OperationalCapabilityAttributes.TEMPLATE_CONTAINER_TYPE,
                                VmContainerType.NONE.name()))
                        .build());
        // ---- Network behaviour ----
        workflows.put(OperationalCapabilityType.MAC_ASSIGNED_AFTER_POWER_ON, null);

        // Like PRIME_TO_TEMPLATE and MAC_ASSIGNED_AFTER_POWER_ON, this entry is present with no
        // plan.
        workflows.put(OperationalCapabilityType.SNAPSHOT_UNSUPPORTED, null);

        return workflows;
    }

    /**
     * Workload containers are requested by a required non-blank name and reported back with an id
     * and a name.
     */
    private static FieldConfiguration getWorkloadContainerFieldConfiguration() {
        // ---- Request schema ----
        List<ApiRequestParameterDefinition> request = List.of(
                ApiRequestParameterDefinition.ofString(
                        "name",
                        true,
                        List.of(ValidationRules.notBlank())));

        // ---- Response schema ----
        List<ResponseFieldDefinition> responseFields = List.of(
                ResponseFieldDefinition.ofString("id"),
                ResponseFieldDefinition.ofString("name")
        );

        return new FieldConfiguration(
                request,
                responseFields);
    }

    /**
     * Unlike the other name fields, the compute profile name uses a non-null rule rather than
     * non-blank, and the response nests cpu and memory numbers under additional_data.
     */
    private static FieldConfiguration getComputeProfileFieldConfiguration() {
        // ---- Request ----
        List<ApiRequestParameterDefinition> request = List.of(
                ApiRequestParameterDefinition.ofString(
                        "name",
                        true,
                        List.of(ValidationRules.notNull())));

        // ---- Response ----
        List<ResponseFieldDefinition> responseFields = List.of(
                ResponseFieldDefinition.ofString("id"),
                ResponseFieldDefinition.ofString("name"),
                ResponseFieldDefinition.ofObject(
                        "additional_data",
                        List.of(
                                ResponseFieldDefinition.ofNumber("cpu"),
                                ResponseFieldDefinition.ofNumber("memory"))));

        return new FieldConfiguration(
                request,
                responseFields);
    }

    /**
     * The only selectable disk type is FULL_CLONE, and no response fields are defined for this
     * feature.
     */
    private static FieldConfiguration getDiskTypeFieldConfiguration() {
        // ---- Request ----
        List<ApiRequestParameterDefinition> request = List.of(
                ApiRequestParameterDefinition.ofSelect(
                        "disk_type",
                        true,
                        List.of("FULL_CLONE"),
                        List.of(ValidationRules.notNull())));

        return new FieldConfiguration(
                request,
                List.of());
    }

    /**
     * Golden images are the only feature here with query filters: lookups may filter by workload
     * container name using equality only.
     */
    private static FieldConfiguration getGoldenImageFieldConfiguration() {
        // ---- Request ----
        List<ApiRequestParameterDefinition> request = List.of(
                ApiRequestParameterDefinition.ofString(
                        "name",
                        true,
                        List.of(ValidationRules.notBlank())));

        // ---- Response ----
        List<ResponseFieldDefinition> responseFields = List.of(
                ResponseFieldDefinition.ofString("id"),
                ResponseFieldDefinition.ofString("name"),
                ResponseFieldDefinition.ofObject(
                        "additional_data",
                        List.of(
                                ResponseFieldDefinition.ofString("osType")
                        )));

        // Images can be filtered by workload container name
        List<QueryFilterDefinition> queryFilters = List.of(
                new QueryFilterDefinition(
                        ProviderConstants.WORKLOAD_CONTAINER_NAME,
                        FieldType.STRING,
                        List.of(Operator.EQ)));

        return new FieldConfiguration(
                request,
                responseFields,
                queryFilters);
    }

    private static FieldConfiguration getVtpmFieldConfiguration() {
        // vTPM is an optional boolean with no validation rules and no response fields, so a
        // request may omit it.
        return new FieldConfiguration(
                List.of(ApiRequestParameterDefinition.ofBoolean("vtpm_enabled", false, List.of())),
                List.of());
    }

    /**
     * Private so the class is used only through its static accessor.
     */
    private GdcProviderCapability() {
    }
}

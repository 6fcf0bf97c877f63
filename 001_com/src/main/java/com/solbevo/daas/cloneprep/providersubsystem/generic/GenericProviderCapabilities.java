/*
 * Answers IProviderCapabilities for a generic provider by reading the ProviderCapability its
 * plug-in supplies. Flags map to isOperationalCapabilitySupported, and typed values come from the
 * first attribute of an operation plan. Timeouts come from the capability's PerformanceConfig.
 * When no capability object is present, flags and plan-based lookups fall back to false, null or a
 * default, while the disk-type and timeout queries throw.
 */
package com.solbevo.daas.cloneprep.providersubsystem.generic;

import com.solbevo.daas.cloneprep.model.cpe.ImageType;
import com.solbevo.daas.cloneprep.model.cpe.ProviderResourceIdType;
import com.solbevo.daas.cloneprep.providersubsystem.IProviderCapabilities;
import com.solbevo.daas.cloneprep.providersubsystem.ProviderException;
import com.solbevo.daas.cloneprep.service.CloneDiskType;
import com.solbevo.daas.cloneprep.service.TemplateSpec;
import com.solbevo.vdi.provider.api.capabilities.ProviderCapability;
import com.solbevo.vdi.provider.api.config.OperationPlan;
import com.solbevo.vdi.provider.api.config.PerformanceConfig;
import com.solbevo.vdi.provider.api.enums.DiskType;
import com.solbevo.vdi.provider.api.enums.OperationType;
import com.solbevo.vdi.provider.api.enums.OperationalCapabilityAttributes;
import com.solbevo.vdi.provider.api.enums.OperationalCapabilityType;

import java.util.ArrayList;
import java.util.List;

/**
 * Capabilities of a generic provider, read from the capability its plug-in declares.
 */
public class GenericProviderCapabilities implements IProviderCapabilities {
    /**
     * May be null; every method checks it before use, either returning a fallback or throwing.
     */
    private final ProviderCapability capability;

    public GenericProviderCapabilities(ProviderCapability capability) {
        this.capability = capability;
    }

    /**
     * A null capability reads as unsupported, so every boolean flag below is false without one.
     */
    private boolean isSupported(OperationalCapabilityType type) {
        return capability != null && capability.isOperationalCapabilitySupported(type);
    }

    /**
     * First value of the attribute in the plan of the given type, or null when the plan or the
     * attribute is missing.
     */
    private String getAttribute(OperationalCapabilityType type, OperationalCapabilityAttributes attribute) {
        // Returns null, not an exception, so callers can apply their own default.
        if (capability == null) {
            return null;
        }
        // The plan comes back as an Optional; orElse(null) turns an absent plan into the same null
        // result as an absent capability.
        OperationPlan plan = capability.getOperationExecutionPlan(type).orElse(null);
        if (plan == null) {
            return null;
        }
        List<String> values = plan.getAllAttributes(attribute);
        // Only the first value counts; any further values for the attribute are ignored.
        return values.isEmpty() ? null : values.get(0);
    }

    private TemplateSpec.VmContainerType toVmContainerType(String value) {
        if (value == null) {
            // A missing attribute means the provider supports no container: NONE.
            return TemplateSpec.VmContainerType.NONE;
        }
        // valueOf needs the exact constant name and throws IllegalArgumentException for any other
        // string.
        return TemplateSpec.VmContainerType.valueOf(value);
    }

    @Override
    public TemplateSpec.VmContainerType getSupportedVmContainerType() {
        // Reads the same SUPPORTED_VM_CONTAINER_TYPE plan as the template method below, but a
        // different attribute.
        return toVmContainerType(getAttribute(OperationalCapabilityType.SUPPORTED_VM_CONTAINER_TYPE,
                OperationalCapabilityAttributes.VM_CONTAINER_TYPE));
    }

    @Override
    public TemplateSpec.VmContainerType getSupportedTemplateContainerType() {
        // Uses the TEMPLATE_CONTAINER_TYPE attribute of that plan, so VM and template containers
        // can differ.
        return toVmContainerType(getAttribute(OperationalCapabilityType.SUPPORTED_VM_CONTAINER_TYPE,
                OperationalCapabilityAttributes.TEMPLATE_CONTAINER_TYPE));
    }

    /**
     * A provider that names no identifier type is addressed by its own ids (MOID).
     */
    @Override
    public ProviderResourceIdType getProviderResourceIdType() {
        String value = getAttribute(OperationalCapabilityType.PROVIDER_RESOURCE_IDENTIFIER,
                OperationalCapabilityAttributes.PROVIDER_RESOURCE_ID_TYPE);
        // Only the exact string "NAME" selects NAME; a null, a lowercase "name" or any other value
        // gives MOID.
        if ("NAME".equals(value)) {
            return ProviderResourceIdType.NAME;
        }
        return ProviderResourceIdType.MOID;
    }

    @Override
    public ImageType getSupportedGoldenImageType() {
        String value = getAttribute(OperationalCapabilityType.SUPPORTED_GOLDEN_IMAGE_TYPE,
                OperationalCapabilityAttributes.GOLDEN_IMAGE_TYPE);
        // Returns null when the provider declares nothing; a value that is not an ImageType
        // constant makes valueOf throw.
        return value == null ? null : ImageType.valueOf(value);
    }

    @Override
    public List<CloneDiskType> getSupportedCloneDiskTypes() throws ProviderException {
        // Unlike the flag methods, a missing capability is an error here instead of an empty
        // answer.
        if (capability == null) {
            throw new GenericProviderException("Provider capability is not available");
        }
        // Stays empty when the plan is missing, so a capability without a disk-type plan yields an
        // empty list.
        List<CloneDiskType> diskTypes = new ArrayList<>();
        OperationPlan plan = capability.getOperationExecutionPlan(OperationalCapabilityType.SUPPORTED_CLONE_DISK_TYPE)
                .orElse(null);
        if (plan != null) {
            for (String value : plan.getAllAttributes(OperationalCapabilityAttributes.CLONE_DISK_TYPE)) {
                // Matches against DiskType constant names; for example, "FULL" gives FULL_DISK,
                // and unrecognised values are skipped without error.
                if (DiskType.FULL.name().equals(value)) {
                    // A value listed twice is added twice, because the list is not de-duplicated.
                    diskTypes.add(CloneDiskType.FULL_DISK);
                } else if (DiskType.LINKED.name().equals(value)) {
                    diskTypes.add(CloneDiskType.LINKED_DISK);
                }
            }
        }
        return diskTypes;
    }

    @Override
    public boolean isPrimeToTemplate() {
        // When true, priming ends in a provider template; without a capability it is always false.
        return isSupported(OperationalCapabilityType.PRIME_TO_TEMPLATE);
    }

    @Override
    public boolean isUniqueSnapshotNameRequired() {
        return isSupported(OperationalCapabilityType.UNIQUE_SNAPSHOT_NAME_REQUIRED);
    }

    @Override
    public boolean isExplicitSnapshotDeletionRequired() {
        return isSupported(OperationalCapabilityType.EXPLICIT_SNAPSHOT_DELETION_REQUIRED);
    }

    @Override
    public boolean isVtpmMgmtDisabled() {
        return isSupported(OperationalCapabilityType.DISABLE_VTPM_MANAGEMENT);
    }

    @Override
    public boolean isMacAssignedAfterPowerOn() {
        return isSupported(OperationalCapabilityType.MAC_ASSIGNED_AFTER_POWER_ON);
    }

    @Override
    public boolean isACPIPowerOperationSupported() {
        return isSupported(OperationalCapabilityType.ACPI_POWER_OPERATIONS);
    }

    private PerformanceConfig getPerformanceConfig(String operationType) throws ProviderException {
        // A missing capability and a missing performance config both throw; the operation type
        // appears only in the message.
        if (capability == null || capability.getPerformanceConfig() == null) {
            throw new GenericProviderException("No performance configuration for operation " + operationType);
        }
        return capability.getPerformanceConfig();
    }

    private OperationType toOperationType(String operationType) throws ProviderException {
        try {
            // Converts the caller's string to the plug-in's OperationType by exact constant name.
            return OperationType.valueOf(operationType);
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new GenericProviderException("Unknown operation type " + operationType, e);
        }
    }

    private int requireValue(Integer value, String operationType) throws ProviderException {
        // The interface returns int, so a null execution time cannot be passed through and becomes
        // an error.
        if (value == null) {
            throw new GenericProviderException("No execution time for operation " + operationType);
        }
        return value;
    }

    @Override
    public int getExecutionTimeoutSec(String operationType) throws ProviderException {
        // The receiver is evaluated first, so a missing performance config is reported before an
        // unknown operation type.
        return requireValue(getPerformanceConfig(operationType).getExecutionTime(toOperationType(operationType)),
                operationType);
    }

    @Override
    public int getExecutionTimeoutSec(String operationType, String operationSubType) throws ProviderException {
        // Looks up the execution time for the type and sub-type pair; the error message names only
        // the type.
        return requireValue(getPerformanceConfig(operationType)
                .getExecutionTime(toOperationType(operationType), operationSubType), operationType);
    }

    @Override
    public Integer getCallbackTimeoutMins(String operationType) throws ProviderException {
        // Returns whatever the config holds, null included, which the interface treats as "use the
        // default".
        return getPerformanceConfig(operationType).getTimeout(toOperationType(operationType));
    }

    @Override
    public Integer getCallbackTimeoutMins(String operationType, String operationSubType) throws ProviderException {
        // Same pass-through as above, keyed by type and sub-type.
        return getPerformanceConfig(operationType).getTimeout(toOperationType(operationType), operationSubType);
    }
}

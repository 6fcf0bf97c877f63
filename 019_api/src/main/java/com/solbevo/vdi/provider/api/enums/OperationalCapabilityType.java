/*
 * Lists operational capabilities a provider can declare. Some carry attribute kinds from
 * OperationalCapabilityAttributes, whose allowed values come from other enums.
 * isSupportedAttribute checks an attribute against that fixed list.
 */
package com.solbevo.vdi.provider.api.enums;

import java.util.List;

import lombok.Getter;

/**
 * Enum defining different operational capabilities 
 */
public enum OperationalCapabilityType {

    IMAGE_PRIMING_EXECUTION_PLAN,
    IMAGE_UNPRIMING_EXECUTION_PLAN,
    PRIME_TO_TEMPLATE,
    SUPPORTED_GOLDEN_IMAGE_TYPE(List.of(OperationalCapabilityAttributes.GOLDEN_IMAGE_TYPE)),
    UNIQUE_SNAPSHOT_NAME_REQUIRED,
    EXPLICIT_SNAPSHOT_DELETION_REQUIRED,  //to indicate when snapshot cleanup after clone VM deletion is needed at the capacity provider level
    DISABLE_VTPM_MANAGEMENT,
    SUPPORTED_VM_CONTAINER_TYPE(List.of(OperationalCapabilityAttributes.VM_CONTAINER_TYPE, OperationalCapabilityAttributes.TEMPLATE_CONTAINER_TYPE)),
    PROVIDER_RESOURCE_IDENTIFIER(List.of(OperationalCapabilityAttributes.PROVIDER_RESOURCE_ID_TYPE)),
    SUPPORTED_CLONE_DISK_TYPE(List.of(OperationalCapabilityAttributes.CLONE_DISK_TYPE)),
    MAC_ASSIGNED_AFTER_POWER_ON,
    SNAPSHOT_UNSUPPORTED,
    ACPI_POWER_OPERATIONS;

    @Getter
	private final List<OperationalCapabilityAttributes> attributes;

    /**
     * Capabilities declared without attributes get an immutable empty list, so
     * isSupportedAttribute is false for every attribute.
     */
    OperationalCapabilityType() {
        this.attributes  = List.of();
    }

    OperationalCapabilityType(List<OperationalCapabilityAttributes> attributes) {
        this.attributes = attributes;
    }

    /**
     * Example: SUPPORTED_VM_CONTAINER_TYPE returns true for VM_CONTAINER_TYPE and
     * TEMPLATE_CONTAINER_TYPE but false for CLONE_DISK_TYPE.
     */
    public boolean isSupportedAttribute(OperationalCapabilityAttributes attribute) {
        return attributes.contains(attribute);
    }

}

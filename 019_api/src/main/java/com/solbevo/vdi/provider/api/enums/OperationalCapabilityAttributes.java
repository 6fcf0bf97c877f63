package com.solbevo.vdi.provider.api.enums;

import java.util.Arrays;

public enum OperationalCapabilityAttributes {
    VM_CONTAINER_TYPE(VmContainerType.class),
    TEMPLATE_CONTAINER_TYPE(VmContainerType.class),
    PROVIDER_RESOURCE_ID_TYPE(ProviderResourceIdType.class),
    GOLDEN_IMAGE_TYPE(ImageType.class),
    CLONE_DISK_TYPE(DiskType.class);

    /**
     * Constant names of the source enum in declaration order, e.g. CLONE_DISK_TYPE holds FULL and
     * LINKED. Null means any value is accepted.
     */
    final String[] values;

    OperationalCapabilityAttributes() {
        this.values = null;
    }

    OperationalCapabilityAttributes(String[] values) {
        this.values = values;
    }

    OperationalCapabilityAttributes(Class<? extends Enum<?>> classType) {
        this.values = getNames(classType);
    }

    private static String[] getNames(Class<? extends Enum<?>> e) {
        return Arrays.stream(e.getEnumConstants()).map(Enum::name).toArray(String[]::new);
    }

    /**
     * Returns a copy so callers cannot alter the shared array; values must be non-null here.
     */
    public String[] getValues() {
      return Arrays.copyOf(values, values.length);
    }

    /**
     * Checks if the given value is a valid value for this attribute.
     * If values array is null, any value is considered valid.
     *
     * @param value The value to check.
     * @return True if the value is valid, false otherwise.
     */
    public boolean isValidValue(String value) {
        if (values == null) {
            return true; // Any value is considered valid when no specific values are defined.
        }
        // Exact, case-sensitive match: "FULL" passes for CLONE_DISK_TYPE, "full" fails.
        return java.util.Arrays.asList(values).contains(value);
    }
}

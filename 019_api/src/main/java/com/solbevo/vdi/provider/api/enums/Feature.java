/*
 * Lists provider features, each able to build lower-case dotted keys from its name.
 */
package com.solbevo.vdi.provider.api.enums;

public enum Feature {
    COMPUTE_PROFILE,
    VM_CONTAINER,
    GOLDEN_IMAGE,
    GOLDEN_IMAGE_SNAPSHOT,
    WORKLOAD_CONTAINER,
    COMPUTE_CONTAINER,
    NETWORK,
    STORAGE,
    STORAGE_POLICY,
    VGPU,
    VTPM,
    DISK_TYPE;

    /**
     * Prefixes the field with the lower-cased constant name, so VGPU.key("profile") yields
     * "vgpu.profile".
     */
    public String key(String field) {
        return name().toLowerCase() + "." + field;
    }

    public String toApiField() {
        return name().toLowerCase();
    }
}

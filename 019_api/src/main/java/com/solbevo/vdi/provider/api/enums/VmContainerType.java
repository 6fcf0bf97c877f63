package com.solbevo.vdi.provider.api.enums;

/**
 * Defines how the SDK expects the VM container to be specified
 */
public enum VmContainerType {
    // Type of the vmContainer or templateVmContainer is a folder
    FOLDER,

    // Type of the vmContainer or templateVmContainer is a tag
    TAG,

    // Type of the vmContainer or templateVmContainer is a key-value item
    KEY_VALUE_ITEM,

    // Type of the vmContainer or templateVmContainer resides on an external server
    EXTERNAL_SERVER,

    // Type of the vmContainer or templateVmContainer is not applicable
    NONE;

}

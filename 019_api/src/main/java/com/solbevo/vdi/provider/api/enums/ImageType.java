package com.solbevo.vdi.provider.api.enums;

/**
 * Defines the image type resource to be used for cloning VMs
 */
public enum ImageType {
    /**
     * These names are the accepted GOLDEN_IMAGE_TYPE strings, so renaming one changes validation.
     */
    VM, // Image is a VM that has not been converted to template
    TEMPLATE_VM, // Image is a template VM
    VM_WITH_SNAPSHOT, // Image is a VM that has not been converted to template and has a snapshot
    TEMPLATE_VM_WITH_SNAPSHOT, // Image is a template VM and has a snapshot
}

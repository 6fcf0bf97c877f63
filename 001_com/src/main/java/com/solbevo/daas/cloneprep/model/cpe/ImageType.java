package com.solbevo.daas.cloneprep.model.cpe;

/**
 * Kind of golden image a clone is made from.
 */
public enum ImageType {
    VM,
    TEMPLATE_VM,
    VM_WITH_SNAPSHOT,
    TEMPLATE_VM_WITH_SNAPSHOT
}

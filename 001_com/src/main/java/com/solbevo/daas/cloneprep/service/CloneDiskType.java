package com.solbevo.daas.cloneprep.service;

/**
 * Disk of a clone: a full copy or linked to its source.
 */
public enum CloneDiskType {
    FULL_DISK,
    LINKED_DISK
}

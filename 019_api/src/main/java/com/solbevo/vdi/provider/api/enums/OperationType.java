/*
 * Lists requestable operations: container and template setup, VM lifecycle and power actions,
 * snapshots and listing.
 */
package com.solbevo.vdi.provider.api.enums;

public enum OperationType {
    CREATE_CONTAINERS,
    DELETE_CONTAINERS,
    CREATE_TEMPLATES,
    DELETE_TEMPLATES,
    CLONE_VM,
    GET_VM,
    UPDATE_VM,
    DELETE_VM,
    POWER_ON_VM,
    POWER_OFF_VM,
    RESTART_VM,
    SHUTDOWN_VM,
    RESET_VM,
    CREATE_VM_SNAPSHOT,
    REVERT_VM_SNAPSHOT,
    DELETE_VM_SNAPSHOT,
    LIST_VM,
}

/*
 * Lists the Hyper-V operations and classifies each one through switch expressions. getCategory
 * picks the response category from which HVOperationContext.create chooses a context class, and so
 * decides which response type completes the operation. doesCreatesNewInstance and
 * copyTargetIdToNextOperation flag subsets of the operations, and getDisplayName gives a readable
 * label. Each switch ends in a default branch, so a constant missing from a case list falls back
 * to VM_OPERATION, false or "Undefined Operation".
 */
package com.solbevo.vdi.provider.hyperv.common;

/**
 * Hyper-V operation types.
 */
public enum HVOperationType {
    CLONE_TEMPLATE_TO_VM,
    CLONE_TEMPLATE_TO_VM_STORAGE_CSV,
    CLONE_TEMPLATE_TO_VM_STORAGE_SMB,
    CONVERT_VM_TO_TEMPLATE_WITH_SERVER_AND_PATH,
    CONVERT_VM_TO_TEMPLATE,
    CLONE_VM_TO_VM,
    CLONE_VM_TO_VM_IN_SAME_PATH,
    DELETE_VM_BY_ID,
    DELETE_TEMPLATE,
    ASSIGN_NETWORK_CONFIG,
    RESET_MAC_IN_VM,

    // Snapshot-related VM operations
    CREATE_SNAPSHOT_BY_ID,
    REVERT_TO_SNAPSHOT_BY_ID,

    // VM power, info and snapshot operations
    POWER_ON_BY_ID,
    SOFT_SHUTDOWN_BY_ID,
    FORCE_SHUTDOWN_BY_ID,
    SOFT_REBOOT_BY_ID,
    HARD_REBOOT_BY_ID,
    GET_VMINFO_BY_ID,
    GET_ALL_SNAPSHOTS_BY_ID,
    DELETE_ONE_SNAPSHOT_BY_ID,

    // Testing Operations
    GET_VMINFO_FOR_TESTING,
    GET_TEMPLATEINFO_FOR_TESTING,
    GET_VMINFO_RESPONSE_FOR_TESTING,
    GET_TEMPLATE_RESPONSE_FOR_TESTING;

    /**
     * GET_VM_RESPONSE is never returned by getCategory, and in HVOperationContext.create it, like
     * VM_OPERATION, would lead to a VmOpsContext.
     */
    public enum ResponseCategory {
        CREATE_VM_RESOURCE_RESPONSE,
        CREATE_RESOURCES_RESPONSE,
        GET_VM_RESPONSE,
        PROVIDER_OPS_RESPONSE,
        VM_OPERATION
    }

    /**
     * Returns the response category, which selects the operation context type.
     */
    public ResponseCategory getCategory() {
        // CONVERT_VM_TO_TEMPLATE is the only CREATE_RESOURCES_RESPONSE operation;
        // CONVERT_VM_TO_TEMPLATE_WITH_SERVER_AND_PATH sits in the CREATE_VM_RESOURCE_RESPONSE list
        // instead, so the two conversions complete through different response types.
        return switch (this) {
                // create-new-instance operations produce a resource on success
            case CONVERT_VM_TO_TEMPLATE -> ResponseCategory.CREATE_RESOURCES_RESPONSE;
            case CLONE_TEMPLATE_TO_VM,
                    CLONE_TEMPLATE_TO_VM_STORAGE_CSV,
                    CLONE_TEMPLATE_TO_VM_STORAGE_SMB,
                    CONVERT_VM_TO_TEMPLATE_WITH_SERVER_AND_PATH,
                    CLONE_VM_TO_VM,
                    CLONE_VM_TO_VM_IN_SAME_PATH,
                    CREATE_SNAPSHOT_BY_ID -> ResponseCategory.CREATE_VM_RESOURCE_RESPONSE;
                // Provider-level operations — no specific VM is returned on success
            case DELETE_TEMPLATE -> ResponseCategory.PROVIDER_OPS_RESPONSE;
            // All other VM operations
            default -> ResponseCategory.VM_OPERATION;
        };
    }

    /**
     * True for exactly the eight constants that getCategory places in CREATE_RESOURCES_RESPONSE or
     * CREATE_VM_RESOURCE_RESPONSE; a new creating operation has to be added to both switches, or
     * the default branches classify it as a non-creating VM_OPERATION.
     */
    public boolean doesCreatesNewInstance() {
        return switch (this) {
            case CONVERT_VM_TO_TEMPLATE,
                    CLONE_TEMPLATE_TO_VM,
                    CLONE_TEMPLATE_TO_VM_STORAGE_CSV,
                    CLONE_TEMPLATE_TO_VM_STORAGE_SMB,
                    CONVERT_VM_TO_TEMPLATE_WITH_SERVER_AND_PATH,
                    CLONE_VM_TO_VM,
                    CLONE_VM_TO_VM_IN_SAME_PATH,
                    CREATE_SNAPSHOT_BY_ID -> true;
            default -> false;
        };
    }

    /**
     * Labels are written per constant rather than derived from the name; for example
     * POWER_ON_BY_ID gives "Power On by ID".
     */
    public String getDisplayName() {
        return switch (this) {
            case CONVERT_VM_TO_TEMPLATE -> "Convert VM to Template (Auto)";
            case CLONE_TEMPLATE_TO_VM -> "Clone Template to VM";
            case CLONE_TEMPLATE_TO_VM_STORAGE_CSV -> "Clone Template to VM with Storage type CSV";
            case CLONE_TEMPLATE_TO_VM_STORAGE_SMB -> "Clone Template to VM with Storage type SMB";
            case CONVERT_VM_TO_TEMPLATE_WITH_SERVER_AND_PATH -> "Clone VM to Template with library server and path";
            case CLONE_VM_TO_VM -> "Clone VM to VM";
            case CLONE_VM_TO_VM_IN_SAME_PATH -> "Clone VM to VM in Same Path";
            case CREATE_SNAPSHOT_BY_ID -> "Create Snapshot by ID";
            case DELETE_TEMPLATE -> "Delete Template";
            case DELETE_VM_BY_ID -> "Delete VM by ID";
            case ASSIGN_NETWORK_CONFIG -> "Assign Network Config";
            case RESET_MAC_IN_VM -> "Reset MAC in VM";
            case REVERT_TO_SNAPSHOT_BY_ID -> "Revert to Snapshot by ID";
            case POWER_ON_BY_ID -> "Power On by ID";
            case SOFT_SHUTDOWN_BY_ID -> "Soft Shutdown by ID";
            case FORCE_SHUTDOWN_BY_ID -> "Force Shutdown by ID";
            case SOFT_REBOOT_BY_ID -> "Soft Reboot by ID";
            case HARD_REBOOT_BY_ID -> "Hard Reboot by ID";
            case GET_ALL_SNAPSHOTS_BY_ID -> "Get All Snapshots by ID";
            case DELETE_ONE_SNAPSHOT_BY_ID -> "Delete One Snapshot by ID";
            case GET_VMINFO_BY_ID -> "Get VM Info by ID";
            case GET_VMINFO_FOR_TESTING -> "Get VM Info for Testing";
            case GET_TEMPLATEINFO_FOR_TESTING -> "Get Template Info for Testing";
            // GET_VMINFO_RESPONSE_FOR_TESTING and GET_TEMPLATE_RESPONSE_FOR_TESTING have no case,
            // so they, like any newly added constant, show "Undefined Operation".
            default -> "Undefined Operation";
        };
    }

    /**
     * Covers the creating operations of doesCreatesNewInstance except CREATE_SNAPSHOT_BY_ID, seven
     * constants in all, so for CREATE_SNAPSHOT_BY_ID this returns false although
     * doesCreatesNewInstance returns true.
     */
    public boolean copyTargetIdToNextOperation() {
        return switch (this) {
            case CONVERT_VM_TO_TEMPLATE,
                    CLONE_TEMPLATE_TO_VM,
                    CLONE_TEMPLATE_TO_VM_STORAGE_CSV,
                    CLONE_TEMPLATE_TO_VM_STORAGE_SMB,
                    CONVERT_VM_TO_TEMPLATE_WITH_SERVER_AND_PATH,
                    CLONE_VM_TO_VM,
                    CLONE_VM_TO_VM_IN_SAME_PATH -> true;
            default -> false;
        };
    }
}

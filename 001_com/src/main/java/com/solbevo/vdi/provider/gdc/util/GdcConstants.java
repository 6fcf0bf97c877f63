package com.solbevo.vdi.provider.gdc.util;

import java.util.List;

/**
 * Constants for the GDC implementation.
 */
public final class GdcConstants {

    /**
     * Private constructor, so the class is never instantiated; it only holds shared string and
     * number constants.
     */
    private GdcConstants() {
    }

    /** Public provider display name. */
    public static final String DISPLAY_NAME = "Google Distributed Cloud";

    /** Supported API contract versions. */
    public static final List<String> SUPPORTED_VERSIONS = List.of("v1");

    /** HTTPS scheme prefix. */
    public static final String HTTPS_SCHEME = "https://";

    /** Plain HTTP scheme prefix. */
    public static final String HTTP_SCHEME = "http://";

    /** Required service credential key. */
    public static final String AUTH_SERVICE_IDENTITY_JSON_KEY = "serviceAccountKey";

    /** Supported resolved VM boot types. */
    public static final String BOOT_TYPE_UEFI = "uefi";

    /** VM API version served by the GDC cluster. */
    public static final String GDC_API_VERSION = "virtualmachine.gdc.goog/v1";

    /** Kind value for VirtualMachine objects. */
    public static final String VM_KIND = "VirtualMachine";

    /** Kind value for VirtualMachineDisk objects. */
    public static final String DISK_KIND = "VirtualMachineDisk";

    /** Naming convention for VM root data disks: {@code <vm-name>-disk}. */
    public static final String DISK_NAME_SUFFIX = "-disk";

    /** Disk type value in the disk creation spec. */
    public static final String DISK_TYPE_STANDARD = "Standard";

    /** Expected {@code status.conditions[type=Ready].status} value. */
    public static final String CONDITION_STATUS_TRUE = "True";

    /** Expected {@code status.conditions[type=Ready].reason} value. */
    public static final String CONDITION_REASON_STORAGE_BACKEND_READY = "StorageBackendReady";

    /** Expected {@code status.conditions[type=Ready]} condition type on GDC disk objects. */
    public static final String CONDITION_TYPE_READY = "Ready";


    /** Vendor metadata.userLabels prefix. */
    public static final String USER_LABEL_PREFIX = "user-label";

    /** Managed-by label key stamped by the provider. */
    public static final String MANAGED_BY_LABEL_KEY = "solbevo.com/managed-by";

    /** Managed-by label value stamped by the provider. */
    public static final String MANAGED_BY_LABEL_VALUE = "true";

    /** Fixed GDC VirtualMachine snapshot name used for no-op snapshot support. */
    public static final String NO_OP_SNAPSHOT_NAME = "gdc-snapshot";

    /** GDC VM Running power-state value. */
    public static final String VM_STATE_RUNNING = "Running";

    /** GDC VM Stopped power-state value. */
    public static final String VM_STATE_STOPPED = "Stopped";

    /** GDC VM Starting power-state value. */
    public static final String VM_STATE_STARTING = "Starting";

    /** GDC VM Stopping power-state value. */
    public static final String VM_STATE_STOPPING = "Stopping";

    /** GDC VM configuration-error state value. */
    public static final String VM_STATE_ERROR_CONFIGURATION = "ErrorConfiguration";

    /** GDC VM unschedulable-error state value. */
    public static final String VM_STATE_ERROR_UNSCHEDULABLE = "ErrorUnschedulable";

    /** GDC VM disk-error state value. */
    public static final String VM_STATE_DISK_ERROR = "DiskError";

    /**
     * GDC VirtualMachineImageImport kind.
     */
    public static final String IMAGE_IMPORT_KIND = "VirtualMachineImageImport";

    /** Maximum length of a GDC API metadata.name. */
    public static final int METADATA_NAME_MAX_LENGTH = 35;

    /** VM API group used in generated apiVersion for VM CRUD calls. */
    public static final String VM_API_GROUP = "virtualmachine.gdc.goog";

    /** VM operations API group used in generated apiVersion for signal calls. */
    public static final String VM_OPERATIONS_API_GROUP = "virtualmachineoperations.gdc.goog";

    /**
     * Paired with VM_API_GROUP this reads "virtualmachine.gdc.goog/v1", the same text as
     * GDC_API_VERSION. It also matches the only entry in SUPPORTED_VERSIONS. Changing this value
     * without changing those two lets them disagree. Changing VM_API_GROUP has the same effect.
     * The value also goes after VM_OPERATIONS_API_GROUP, giving
     * "virtualmachineoperations.gdc.goog/v1" for signal calls.
     */
    public static final String VERSION = "v1";
}

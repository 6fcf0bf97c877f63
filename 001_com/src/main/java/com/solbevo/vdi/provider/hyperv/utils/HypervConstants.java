/*
 * Holds string constants for names such as memory, CPU, network, storage and credential fields,
 * plus two upper-case values, FULL_CLONE and DIFFERENCING_DISK. The class is final and has a
 * private constructor, so it only serves as a namespace for these fields.
 */
package com.solbevo.vdi.provider.hyperv.utils;

public final class HypervConstants {
    /**
     * The values mix snake_case (golden_image_id) and camelCase (memoryMB), and Java names do not
     * always mirror them; for example, OPERATING_SYSTEM holds "osType".
     */
    public static final String GOLDEN_IMAGE_ID = "golden_image_id";
    public static final String GOLDEN_IMAGE = "golden_image";
    /**
     * Same spelling as the memoryMB key in the testing scripts of HVVmInfoScripts; CPU_COUNT and
     * CLUSTER_ID likewise match cpuCount and clusterId there.
     */
    public static final String MEMORY_MB ="memoryMB";
    public static final String GENERATION ="generation";
    public static final String IS_HIGHLY_AVAILABLE ="isHighlyAvailable";
    public static final String CPU_COUNT = "cpuCount";
    public static final String OPERATING_SYSTEM = "osType";
    public static final String ID = "id";
    public static final String DATACENTER = "datacenter";
    public static final String TYPE = "type";
    public static final String PARENT_GROUP = "parentGroup";
    public static final String DISK_TYPE = "disk_type";
    public static final String FULL_CLONE = "FULL_CLONE";
    public static final String DIFFERENCING_DISK = "DIFFERENCING_DISK";
    public static final String NETWORK_ID = "network_id";
    public static final String NETWORK = "network";
    public static final String VTPM_ENABLED = "vtpm_enabled";
    public static final String COMPUTE_PROFILE = "compute_profile"; 
    public static final String FILE_SYSTEM_TYPE = "fileSystemType";
    public static final String CAPACITY_GB = "capacityGB";
    public static final String NUM_CPU = "numCPU";
    public static final String AVAILABLE_CAPACITY_GB = "availableCapacityGB";
    /**
     * The CREDENTIAL_ prefix exists only on the Java names; the values are plain, e.g. "hostname",
     * and THUMBPRINT has no prefix.
     */
    public static final String CREDENTIAL_HOSTNAME = "hostname";
    public static final String CREDENTIAL_USERNAME = "username";
    public static final String THUMBPRINT = "thumbprint";
    public static final String CREDENTIAL_PASSWORD = "password";
    public static final String TAG = "tag";
    public static final String CREATE_TIME = "createTime";
    public static final String CLUSTER_ID = "clusterId";
    public static final String CREDENTIAL_PORT = "port";
    public static final String STORAGE_PATH = "storagePath";
    public static final String FOLDER_NAME = "folderName";
    public static final String FOLDER_PATH = "folderPath";
    public static final String COMPUTE_CONTAINER = "compute_container";
    public static final String STORAGE = "storage";
    public static final String LOGICAL_NETWORK = "logicalNetwork";
    private HypervConstants() { }
}

package com.solbevo.vdi.provider.api.util;

import com.solbevo.vdi.provider.api.enums.Feature;

/**
 * Constants used across provider implementations.
 */
public class ProviderConstants {
    // Prevent instantiation
    private ProviderConstants() {
    }

    // -----------------------------------------------------------------
    // Authentication keys (used in AuthenticationMap)
    // -----------------------------------------------------------------

    /**
     * AuthenticationMap key for the hostname or IP address of the provider.
     */
    public static final String AUTH_HOSTNAME_KEY = "hostname";

    /**
     * AuthenticationMap key for the API token to authenticate with the provider.
     */
    public static final String AUTH_TOKEN_KEY = "apiToken";

    /**
     * AuthenticationMap key for the username to authenticate with the provider.
     */
    public static final String AUTH_USERNAME_KEY = "username";

    /**
     * AuthenticationMap key for the password to authenticate with the provider.
     */
    public static final String AUTH_PASSWORD_KEY = "password";

    /**
     * AuthenticationMap key for the port of the provider.
     */
    public static final String AUTH_PORT_KEY = "port";

    // -----------------------------------------------------------------
    // Common attribute field names
    // -----------------------------------------------------------------

    /**
     * Attribute field name for the ID.
     */
    public static final String ID_FIELD = "id";

    /**
     * Attribute field name for the name.
     */
    public static final String NAME_FIELD = "name";

    /**
     * Attribute field name for the description.
     */
    public static final String DESCRIPTION_FIELD = "description";

    /**
     * Attribute field name for additional data.
     */
    public static final String ADDITIONAL_DATA = "additional_data";

    /**
     * Attribute field name for CPU configuration.
     */
    public static final String CPU_FIELD = "cpu";

    /**
     * Attribute field name for memory configuration.
     */
    public static final String MEMORY_FIELD = "memory";

    /**
     * Attribute field name for storage configuration.
     */
    public static final String STORAGE_FIELD = "storage";

    /**
     * Attribute field name for workload container ID.
     * This is used to specify the ID of the workload container (Feature.WORKLOAD_CONTAINER) where the workload will be provisioned.
     */
    public static final String WORKLOAD_CONTAINER_ID = Feature.WORKLOAD_CONTAINER.key(ID_FIELD);

    /**
     * Attribute field name for workload container name.
     * This is used to specify the name of the workload container (Feature.WORKLOAD_CONTAINER) where the workload will be provisioned.
     */
    public static final String WORKLOAD_CONTAINER_NAME = Feature.WORKLOAD_CONTAINER.key(NAME_FIELD);

    /**
     * Attribute field name for compute profile ID.
     * This is used to specify the ID of the compute profile (Feature.COMPUTE_PROFILE) to use for provisioning.
     */
    public static final String COMPUTE_PROFILE_ID = Feature.COMPUTE_PROFILE.key(ID_FIELD);

    /**
     * Attribute field name for golden image (Feature.GOLDEN_IMAGE) ID.
     */
    public static final String GOLDEN_IMAGE_ID = Feature.GOLDEN_IMAGE.key(ID_FIELD);

    /**
     * Attribute field name for golden image (Feature.GOLDEN_IMAGE) name.
     */
    public static final String GOLDEN_IMAGE_NAME = Feature.GOLDEN_IMAGE.key(NAME_FIELD);

    /**
     * Attribute field name for compute container ID.
     * This is used to specify the ID of the compute container (Feature.COMPUTE_CONTAINER) where the workload will be provisioned.
     */
    public static final String COMPUTE_CONTAINER_ID = Feature.COMPUTE_CONTAINER.key(ID_FIELD);

    /**
     * Attribute field name for network ID.
     * This is used to specify the ID of the network (Feature.NETWORK) to use for provisioning.
     */
    public static final String NETWORK_ID = Feature.NETWORK.key(ID_FIELD);

    /**
     * Attribute field name for network name.
     * This is used to specify the name of the network (Feature.NETWORK) to use for provisioning.
     */
    public static final String NETWORK_NAME = Feature.NETWORK.key(NAME_FIELD);

    /**
     * Attribute field name for storage ID.
     * This is used to specify the ID of the storage (Feature.STORAGE) to use for provisioning.
     */
    public static final String STORAGE_ID = Feature.STORAGE.key(ID_FIELD);

    /**
     * Attribute field name for storage name.
     * This is used to specify the name of the storage (Feature.STORAGE) to use for provisioning.
     */
    public static final String STORAGE_NAME = Feature.STORAGE.key(NAME_FIELD);

    /**
     * Attribute field name for storage policy ID.
     */
    public static final String STORAGE_POLICY_ID = Feature.STORAGE_POLICY.key(ID_FIELD);

    /**
     * Attribute field name for storage policy name.
     */
    public static final String STORAGE_POLICY_NAME = Feature.STORAGE_POLICY.key(NAME_FIELD);

    /**
     * Attribute field name for disk type.
     */
    public static final String DISK_TYPE = "disk_type";

    /**
     * Unlike the Feature.key fields above, which are computed when the class loads, this is a
     * constant expression. Its value is copied into each class that reads it when that class is
     * compiled, so those classes must be rebuilt after a change.
     */
    public static final String FULL_CLONE = "FULL_CLONE";

    /**
     * Lets a call pass REQUIRED instead of a bare true. Swapping the two values would invert every
     * such call.
     */
    public static final boolean REQUIRED = true;

    /**
     * This must stay the negation of REQUIRED, or code reading both names would treat a field as
     * both required and optional, or as neither.
     */
    public static final boolean OPTIONAL = false;

    /**
     * This is a String, not a char. String.split reads it as a regular expression that matches any
     * character, so "a.b".split(FIELD_SEPARATOR) yields an empty array; wrap it in Pattern.quote
     * when splitting. Joining works as expected: String.join(FIELD_SEPARATOR, "network", "id")
     * gives "network.id".
     */
    public static final String FIELD_SEPARATOR = ".";

    /**
     * Attribute field name for filterByLabel.
     */
    public static final String FILTER_BY_LABEL = "filterByLabel";

    /**
     * Attribute field name for vTPM enabled.
     */
    public static final String VTPM_ENABLED = "vtpm_enabled";

    /**
     * Attribute field name for OS.
     */
    public static final String OS_FIELD = "os";

    /**
     * Attribute field name for OS type.
     */
    public static final String OS_TYPE_FIELD = "osType";
}

/*
 * Shared string constants for the Nutanix provider: its display name, the keys naming connection
 * credentials, and key names for API version, type, version, cluster, container and IP fields.
 */
package com.solbevo.vdi.provider.nutanix.common;

public class NutanixConstants {
    /**
     * Passed as the provider name in every ProviderException that NutanixException builds.
     */
    public static final String NUTANIX_PROVIDER_NAME = "Nutanix";
    public static final String CREDENTIAL_HOSTNAME = "hostname";
    public static final String CREDENTIAL_PORT = "port";
    public static final String CREDENTIAL_USERNAME = "username";
    public static final String CREDENTIAL_PASSWORD = "password";
    public static final String CREDENTIAL_THUMBPRINT = "thumbprint";
    public static final String API_VERSION = "api_version";
    public static final String TYPE = "type";
    public static final String VERSION_ID = "version_id";
    public static final String VERSION_NAME = "version_name";
    public static final String CLUSTER_ID = "cluster_id";
    public static final String CLUSTER_NAME = "cluster_name";
    public static final String CONTAINER_KEY = "container_key";
    public static final String CONTAINER_VALUE = "container_value";
    /**
     * The key string is "managed", so lookups must use that value rather than the constant's name.
     */
    public static final String MANAGED_IP = "managed";
    public static final String AVAILABLE_IP = "available_ip_count";
}

/*
 * Holds shared constants for the OpenShift provider: a settings field name, the default API port,
 * the credential verification timeout, OAuth discovery keys, the operator API groups checked for
 * capability, attribute and resource-type keys, supported versions, a label key and API paths.
 */
package com.solbevo.vdi.provider.openshift;

import com.solbevo.vdi.provider.api.auth.AuthType;

import java.util.List;

/**
 * Provides Constants used in this repository connector.
 */
public class OpenshiftConstants {

    /**
     * Names the required token parameter that OpenshiftDescriptor builds into its field
     * configuration.
     */
    public static final String FIELD_SERVICEACCOUNT_TOKEN = "serviceaccount_token";
    public static final int CLUSTER_API_DEFAULT_PORT = 6443;

    /**
     * 10_000 ms is ten seconds; OpenshiftClient passes it to credential verification at bootstrap
     * and on update.
     */
    public static final long CREDENTIAL_VERIFY_TIMEOUT_MS = 10_000L;

    // OAuth discovery
    public static final String WELL_KNOWN_OAUTH_AUTHORIZATION_SERVER = "/.well-known/oauth-authorization-server";
    public static final String OAUTH_CHALLENGING_CLIENT_ID = "openshift-challenging-client";
    public static final String OAUTH_RESPONSE_TYPE_TOKEN = "token";
    public static final String OAUTH_QUERY_CLIENT_ID = "client_id";
    public static final String OAUTH_QUERY_RESPONSE_TYPE = "response_type";
    public static final String OAUTH_RESPONSE_HEADER_LOCATION = "location";
    public static final String OAUTH_RESPONSE_HEADER_LOCATION_ACCESS_TOKEN = "access_token";
    public static final String OAUTH_RESPONSE_HEADER_LOCATION_EXPIRES_IN = "expires_in";

    /**
     * The auth scheme provider builds its schemes from this list, and its single entry offers
     * username and password only.
     */
    public static final List<AuthType> PROVIDER_DEFAULT_AUTH_TYPES = List.of(AuthType.USERNAME_PASSWORD);

    // OpenShift operator API groups for capability determination
    public static final String API_GROUP_CDI = "cdi.kubevirt.io";

    /**
     * OpenshiftClient.validateRequiredApiGroups checks this group together with the CDI and NAD
     * groups, and if any is absent getCapability fails.
     */
    public static final String API_GROUP_SNAPSHOT = "snapshot.kubevirt.io";
    public static final String API_GROUP_NAD = "k8s.cni.cncf.io";

    //Openshift attributes
    public static final String NAMESPACE = "namespace";
    public static final String PARENT_VM = "parent_vm";
    public static final String NUM_CPU = "num_cpu";
    public static final String CORES_PER_SOCKET = "cores_per_socket";
    public static final String MEMORY_MIB = "memory_mib";
    public static final String THREADS_PER_CORE = "threads_per_core";
    public static final String VTPM_ENABLED = "vtpm_enabled";
    public static final String PHASE = "phase";
    public static final String CREATION_TIMESTAMP = "creation_timestamp";
    public static final String STATUS = "status";
    public static final String OS_TYPE = "os_type";
    public static final String TYPE = "type";
    public static final String CREATION_TIME = "creation_time";
    public static final String READY_TO_USE = "ready_to_use";
    public static final String DISPLAY_NAME = "display_name";
    /**
     * The allowed values are the strings "true" and "false", not Boolean values, held in a List of
     * Object.
     */
    public static final List<Object> VTPM_ALLOWED_VALUES = List.of("true", "false");
    /**
     * A relative path with no leading slash.
     */
    public static final String CONFIG_NETWORK_API_PATH = "apis/config.openshift.io/v1/networks";

    //Resource types
    public static final String WORKLOAD_CONTAINER = "workload_container";
    public static final String NETWORK = "network";
    public static final String GOLDEN_IMAGE = "golden_image";
    public static final String SNAPSHOT = "snapshot";

    // Supported OpenShift versions
    public static final List<String> SUPPORTED_VERSIONS = List.of("4.19", "4.20");

    // Golden image label constants
    public static final String GOLDEN_IMAGE_LABEL_KEY = "horizon-golden-image";

    //Version endpoint of the cluster
    public static final String VERSION_ENDPOINT = "version";

}

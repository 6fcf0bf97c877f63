/*
 * Wraps a Retrofit discovery API that lists OpenShift namespaces, network attachment definitions,
 * cluster config networks, golden-image virtual machines and virtual machine snapshots. The
 * constructor derives a copy of the context's OkHttp client with a bearer-token interceptor and
 * builds the Retrofit service on that copy. Each list method runs its call synchronously and hands
 * the result to handleResponse. On success that returns the body, which may be null. Otherwise it
 * throws a ProviderException whose error type comes from the HTTP status code.
 */
package com.solbevo.vdi.provider.openshift.discovery;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.api.enums.ProviderType;
import com.solbevo.vdi.provider.api.exception.ProviderErrorType;
import com.solbevo.vdi.provider.api.exception.ProviderException;
import com.solbevo.vdi.provider.common.http.RetrofitServiceFactory;
import com.solbevo.vdi.provider.common.http.auth.BearerTokenInterceptor;
import com.solbevo.vdi.provider.openshift.model.config.openshift.io.v1.Network.NetworkList;
import com.solbevo.vdi.provider.openshift.model.k8s.cni.cncf.io.v1.NetworkAttachmentDefinitionList;
import com.solbevo.vdi.provider.openshift.model.k8s.io.api.core.v1.NamespaceList;
import com.solbevo.vdi.provider.openshift.model.kubevirt.io.v1.VirtualMachineList;
import com.solbevo.vdi.provider.openshift.model.kubevirt.io.v1beta1.VirtualMachineSnapshotList;
import com.solbevo.vdi.provider.openshift.operations.OpenshiftOpsContext;
import com.solbevo.vdi.provider.openshift.service.OpenshiftDiscoveryApi;

import java.io.IOException;

import okhttp3.OkHttpClient;

import retrofit2.Response;

/**
 * Service wrapper for OpenShift resource discovery operations.
 * Requests use a bearer-token authenticated HTTP client, and HTTP status codes
 * of failed responses are mapped to provider error types.
 */
public class OpenshiftDiscoveryService {

    private static final Logger log = Logger.getLogger(OpenshiftDiscoveryService.class);

    private final OpenshiftDiscoveryApi discoveryApi;
    private final String clusterUrl;
    private final String providerUuid;

    public OpenshiftDiscoveryService(OpenshiftOpsContext opsContext) {
        // newBuilder gives a separate client that shares the context client's pool and settings,
        // so the interceptor is added only here and other users of apiClient are unaffected.
        OkHttpClient authenticatedClient = opsContext.apiClient().newBuilder()
                .addInterceptor(new BearerTokenInterceptor(() -> {
                    // Token acquisition may block for at most 5000 ms. Any failure is rethrown as
                    // an unchecked RuntimeException with the original as its cause, so it surfaces
                    // from the request call and is never mapped to a ProviderErrorType by
                    // handleResponse.
                    long TOKEN_TIMEOUT_MS = 5000L;
                    try {
                        return opsContext.tokenManager().getTokenBlocking(TOKEN_TIMEOUT_MS);
                    } catch (Exception e) {
                        throw new RuntimeException("Token acquisition failed", e);
                    }
                }))
                .build();
        // The service is bound to the config's base URL and to the authenticated client, so every
        // discoveryApi call goes through the interceptor above.
        this.discoveryApi = RetrofitServiceFactory.createService(
                OpenshiftDiscoveryApi.class, opsContext.clientConfig(),
                authenticatedClient);
        // Used only in log lines and error messages, not to build requests.
        this.clusterUrl = opsContext.clientConfig().getBaseUrl();
        this.providerUuid = opsContext.providerUuid();

        log.debug("Initialized openshift discovery service for cluster {}", this.clusterUrl);
    }

    /**
     * Lists namespaces with optional field selector.
     */
    public NamespaceList listNamespaces(String fieldSelector) throws Exception {
        log.debug("Listing namespaces for cluster {} with fieldSelector: {}", clusterUrl, fieldSelector);
        // execute() blocks on the caller's thread; I/O failures are thrown from here and never
        // reach handleResponse.
        Response<NamespaceList> response = discoveryApi.listNamespaces(fieldSelector).execute();
        return handleResponse(response, "namespaces");
    }

    /**
     * Lists NetworkAttachmentDefinitions with optional field selector.
     */
    public NetworkAttachmentDefinitionList listNetworkAttachmentDefinitions(String fieldSelector) throws Exception {
        log.debug("Listing NADs for cluster {} with fieldSelector: {}", clusterUrl, fieldSelector);
        Response<NetworkAttachmentDefinitionList> response = discoveryApi.listNetworkAttachmentDefinitions(fieldSelector).execute();
        return handleResponse(response, "network attachment definitions");
    }

    /**
     * Lists the cluster config networks.
     */
    public NetworkList listConfigNetworks() throws Exception {
        log.debug("Listing config networks for cluster {}", clusterUrl);
        Response<NetworkList> response = discoveryApi.listConfigNetworks().execute();
        return handleResponse(response, "config networks");
    }

    /**
     * Lists golden VM images (VirtualMachine resources in the given namespace matching the label selector).
     */
    public VirtualMachineList listGoldenImages(String namespace, String labelSelector) throws Exception {
        log.debug("Listing golden images in [ns: {}] for cluster {} with labelSelector: {}", namespace, clusterUrl, labelSelector);
        Response<VirtualMachineList> response =
                discoveryApi.listVirtualMachinesInNamespace(namespace, labelSelector).execute();
        // The namespace is embedded in the resource name so errors identify it, e.g. "Failed to
        // list golden images in [ns: vdi] for cluster ...".
        return handleResponse(response, "golden images in [ns: " + namespace + "]");
    }

    /**
     * Lists VirtualMachineSnapshot resources in a namespace.
     */
    public VirtualMachineSnapshotList listVirtualMachineSnapshots(String namespace) throws Exception {
        log.debug("Listing virtual machine snapshots in [ns: {}] for cluster {}", namespace, clusterUrl);
        Response<VirtualMachineSnapshotList> response = discoveryApi.listVirtualMachineSnapshots(namespace).execute();
        return handleResponse(response, "virtual machine snapshots in [ns: " + namespace + "]");
    }

    /**
     * Any 2xx response returns its body even when it is null, so callers must handle a null list.
     * A non-2xx response is logged and thrown, e.g. 403 with body "forbidden" gives "Failed to
     * list namespaces for cluster <url>: HTTP 403 - forbidden" as AUTHORIZATION_FAILED.
     */
    private <T> T handleResponse(Response<T> response, String resourceName) {
        if (response.isSuccessful()) {
            T body = response.body();
            if (body != null) {
                log.debug("Successfully listed {} for cluster {}", resourceName, clusterUrl);
            } else {
                log.warn("Received successful response but null body for {} on cluster {}", resourceName, clusterUrl);
            }
            return body;
        }

        int code = response.code();
        String errorBody = readErrorBody(response);
        String errorMessage = String.format(
                "Failed to list %s for cluster %s: HTTP %d - %s", resourceName, clusterUrl, code, errorBody);

        log.error(errorMessage);
        ProviderErrorType errorType = mapHttpStatusToErrorType(code);
        throw new ProviderException(errorType, ProviderType.OPENSHIFT, providerUuid, errorMessage);
    }

    /**
     * A read failure is logged and folded into the returned text, so the caller still throws its
     * ProviderException instead of an IOException.
     */
    private static String readErrorBody(Response<?> response) {
        if (response.errorBody() == null) {
            return "Unknown error";
        }
        try {
            return response.errorBody().string();
        } catch (IOException e) {
            log.warn("Failed to read HTTP error body: {}", e.getMessage());
            return "Unknown error (failed to read error body: " + e.getMessage() + ")";
        }
    }

    /**
     * Only 401, 403 and 404 get dedicated types; every other code splits at 500, e.g. 503 maps to
     * CONNECTION_FAILED while 409 or 429 map to OPERATION_FAILED.
     */
    private static ProviderErrorType mapHttpStatusToErrorType(int httpStatusCode) {
        return switch (httpStatusCode) {
            case 401 -> ProviderErrorType.AUTHENTICATION_FAILED;
            case 403 -> ProviderErrorType.AUTHORIZATION_FAILED;
            case 404 -> ProviderErrorType.RESOURCE_NOT_FOUND;
            default -> httpStatusCode >= 500
                    ? ProviderErrorType.CONNECTION_FAILED
                    : ProviderErrorType.OPERATION_FAILED;
        };
    }
}

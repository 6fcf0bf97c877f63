/*
 * Builds the OpenShift implementation of the provider API. The constructor wraps its four
 * arguments in one context, creates the discovery, VM and provider operation objects from it once,
 * and the three accessors return those same instances on every call. All callers of one API object
 * therefore share one token manager, one HTTP client and, through the single VM operations object,
 * one snapshot name map.
 */
package com.solbevo.vdi.provider.openshift.operations;

import com.solbevo.vdi.provider.api.ProviderApi;
import com.solbevo.vdi.provider.api.operations.DiscoveryOperations;
import com.solbevo.vdi.provider.api.operations.ProviderOperations;
import com.solbevo.vdi.provider.api.operations.VmOperations;
import com.solbevo.vdi.provider.common.http.HttpClientConfig;
import com.solbevo.vdi.provider.openshift.connection.OpenshiftApiTokenManager;

import okhttp3.OkHttpClient;

public class OpenshiftProviderApi implements ProviderApi {

    private final OpenshiftDiscoveryOperations openshiftDiscoveryOperations;
    private final OpenshiftVmOperations openshiftVmOperations;
    private final OpenshiftProviderOperations openshiftProviderOperations;

    public OpenshiftProviderApi(
            OpenshiftApiTokenManager tokenManager,
            OkHttpClient apiClient,
            HttpClientConfig clientConfig,
            String providerUuid) {

        // A single context is built and handed to all three operation objects, so they see the
        // same token manager, client and UUID.
        final OpenshiftOpsContext opsContext = new OpenshiftOpsContext(tokenManager, apiClient, clientConfig, providerUuid);

        this.openshiftDiscoveryOperations = new OpenshiftDiscoveryOperations(opsContext);
        this.openshiftVmOperations = new OpenshiftVmOperations(opsContext);
        this.openshiftProviderOperations = new OpenshiftProviderOperations(opsContext);
    }

    @Override
    public DiscoveryOperations discovery() {
        return openshiftDiscoveryOperations;
    }

    @Override
    public VmOperations vmOperations() {
        return openshiftVmOperations;
    }

    @Override
    public ProviderOperations providerOperations() {
        return openshiftProviderOperations;
    }
}

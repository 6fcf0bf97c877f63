/*
 * Bundles the token manager, base HTTP client, client configuration and provider UUID into one
 * immutable value that the operations classes share.
 */
package com.solbevo.vdi.provider.openshift.operations;

import com.solbevo.vdi.provider.common.http.HttpClientConfig;
import com.solbevo.vdi.provider.openshift.connection.OpenshiftApiTokenManager;

import okhttp3.OkHttpClient;

public record OpenshiftOpsContext(OpenshiftApiTokenManager tokenManager, OkHttpClient apiClient,
        HttpClientConfig clientConfig, String providerUuid) {
}

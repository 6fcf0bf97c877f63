/*
 * Manages one OpenShift cluster connection for a provider. The constructor builds the cluster URL
 * from the settings and, when an auth type is set, bootstraps the client: it creates the API HTTP
 * client, checks TLS to the API server, discovers the OAuth authorization URL to create a token
 * manager, builds the provider API, verifies the credentials and only then marks the client
 * initialized. getCapability, operations and update all require that flag; getCapability discovers
 * API groups on first use and caches the result until credentials change or the client closes.
 * update swaps credentials in place and rolls them back if verification fails, while close and a
 * failed bootstrap shut down the token manager and HTTP client and clear the shared fields.
 */
package com.solbevo.vdi.provider.openshift;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.api.ProviderApi;
import com.solbevo.vdi.provider.api.ProviderClient;
import com.solbevo.vdi.provider.api.capabilities.ProviderCapability;
import com.solbevo.vdi.provider.api.config.ProviderSettings;
import com.solbevo.vdi.provider.api.enums.ProviderType;
import com.solbevo.vdi.provider.api.exception.ProviderErrorType;
import com.solbevo.vdi.provider.api.exception.ProviderException;
import com.solbevo.vdi.provider.common.http.HttpClientConfig;
import com.solbevo.vdi.provider.openshift.capability.OpenshiftProviderCapability;
import com.solbevo.vdi.provider.openshift.connection.OpenshiftApiTokenManager;
import com.solbevo.vdi.provider.openshift.discovery.OpenshiftApiGroupDiscovery;
import com.solbevo.vdi.provider.openshift.discovery.OpenshiftOAuthDiscovery;
import com.solbevo.vdi.provider.openshift.operations.OpenshiftProviderApi;
import com.solbevo.vdi.provider.openshift.utils.AuthSchemeUtil;
import com.solbevo.vdi.provider.openshift.utils.OpenshiftCredentialsVerifier;
import com.solbevo.vdi.provider.openshift.utils.OpenshiftHttpUtil;
import com.solbevo.vdi.provider.openshift.utils.OpenshiftSettingsUtil;
import com.solbevo.vdi.provider.openshift.utils.OpenshiftSslUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import lombok.Getter;

import okhttp3.OkHttpClient;

/**
 * OpenshiftClient is the provider client implementation for the OPENSHIFT provider which
 * supplies OpenShift provider types where credentials are to be obtained from user via username/password.
 */
public class OpenshiftClient  implements ProviderClient {

    private static final Logger log = Logger.getLogger(OpenshiftClient.class);

    /**
     * Settings the client currently runs with; updateCredentials replaces them only after the new
     * credentials pass verification.
     */
    private ProviderSettings openshiftSettings;
    private OpenshiftApiTokenManager openshiftApiTokenManager;
    private OpenshiftProviderApi openshiftProviderApi;
    /**
     * One HTTP client, built together with apiClientConfig and apiServiceUrl in
     * buildApiHttpClient, is shared by the TLS check, OAuth discovery, the provider API and API
     * group discovery.
     */
    private OkHttpClient openshiftApiClient;
    private HttpClientConfig apiClientConfig;
    private OpenshiftApiGroupDiscovery apiGroupDiscovery;
    /**
     * Built from settings by resolveOpenshiftUrlFromSettings and never cleared by close or
     * resetBootstrapState, so log lines after shutdown still name the cluster.
     */
    @Getter
    private String openshiftUrl;
    /**
     * Taken from the HTTP client bundle and used for the TLS check, OAuth discovery and API group
     * discovery, while credential verification uses openshiftUrl instead.
     */
    private String apiServiceUrl;
    /**
     * Volatile so a write on one thread is seen by the next read on another; set true only as the
     * last bootstrap step and cleared first in close.
     */
    private volatile boolean providerInitialized;
    /**
     * Cache for getCapability; reset to null after a verified credential change and on close, so
     * the next call runs discovery again.
     */
    private volatile ProviderCapability cachedCapability;

    //Visible for tests (same-package unit tests)
    boolean isProviderInitialized() {
        return providerInitialized;
    }

    /**
     * With null settings or a null auth type nothing is bootstrapped, and later calls to
     * operations, getCapability or update throw; bootstrap failures propagate out of the
     * constructor.
     */
    public OpenshiftClient(final ProviderSettings openshiftSettings) {
        this.openshiftSettings = openshiftSettings;
        final boolean shouldInitializeOnConstruction =
                this.openshiftSettings != null && this.openshiftSettings.getAuthType() != null;
        if (shouldInitializeOnConstruction) {
            initializeFromSettings();
        }
    }

    @Override
    public void update(final ProviderSettings newProviderSettings) {
        // Rejected before any other check, and the error carries the old settings' UUID when there
        // is one because the new settings are null.
        if (newProviderSettings == null) {
            log.debug("Provider settings are null during OpenshiftClient update for url {}",
                    openshiftUrl);
            throw new ProviderException(ProviderErrorType.MISSING_REQUIRED_PARAMETER,
                    ProviderType.OPENSHIFT,
                    openshiftSettings != null ? openshiftSettings.getProviderUuid() : null,
                    "Provider settings cannot be null");
        }
        // Both the flag and the token manager are checked because updateCredentials works directly
        // on the token manager.
        if (!providerInitialized || openshiftApiTokenManager == null) {
            log.debug("Provider not initialized, cannot update openshift client for url {}",
                    openshiftUrl);
            throw new ProviderException(ProviderErrorType.INVALID_CONFIGURATION,
                    ProviderType.OPENSHIFT,
                    newProviderSettings.getProviderUuid(),
                    "OpenShift client is not initialized and cannot be updated");
        }
        // Objects.equals treats two null UUIDs as equal; a changed UUID raises
        // IllegalStateException rather than a ProviderException.
        if (!Objects.equals(
                newProviderSettings.getProviderUuid(),
                openshiftSettings.getProviderUuid())) {
            throw new IllegalStateException(
                    "Provider UUID cannot be changed for an existing OpenShift client");
        }
        log.debug("Updating openshift client for url {}", openshiftUrl);
        // When credentials are unchanged the method returns without storing newProviderSettings,
        // so differences in other fields are not applied here.
        if (!OpenshiftSettingsUtil.credentialsChanged(openshiftSettings, newProviderSettings)) {
            log.debug("No credential changes detected for url {}", openshiftUrl);
            return;
        }
        updateCredentials(newProviderSettings);
    }

    @Override
    public void close() {
        if (!providerInitialized) {
            log.warn("Provider not initialized, nothing to close");
            return;
        }
        // The flag is cleared before resources are released, so getCapability and operations
        // reject calls from that point on.
        providerInitialized = false;
        cachedCapability = null;
        shutdownTokenManager();
        shutdownApiClient();
        openshiftApiTokenManager = null;
        openshiftApiClient = null;
        apiClientConfig = null;
        apiServiceUrl = null;
        openshiftProviderApi = null;
        apiGroupDiscovery = null;
    }

    @Override
    public ProviderCapability getCapability() {
        if (!providerInitialized) {
            log.error("Provider not initialized, cannot get capability for URL [{}]", openshiftUrl);
            throw new ProviderException(ProviderErrorType.INVALID_CONFIGURATION,
                    ProviderType.OPENSHIFT,
                    openshiftSettings != null ? openshiftSettings.getProviderUuid() : null,
                    "OpenShift client is not initialized");
        }
        //Used the cached value if already determined
        if(cachedCapability != null) {
            return cachedCapability;
        }
        // Any exception from discovery, checked or not, is wrapped as OPERATION_FAILED with the
        // original cause attached.
        Set<String> apiGroups;
        try {
            apiGroups = apiGroupDiscovery.discoverApiGroups();
        } catch (Exception exception) {
            log.error("Error determining Openshift capability for URL [{}]", openshiftUrl, exception);
            throw new ProviderException(ProviderErrorType.OPERATION_FAILED,
                    ProviderType.OPENSHIFT,
                    openshiftSettings.getProviderUuid(),
                    "Failed to determine OpenShift cluster capability for cluster [" + openshiftUrl + "]",
                    exception);
        }
        // An empty set is reported as a discovery failure instead of as three missing operators.
        if (apiGroups.isEmpty()) {
            throw new ProviderException(ProviderErrorType.OPERATION_FAILED,
                    ProviderType.OPENSHIFT,
                    openshiftSettings.getProviderUuid(),
                    "Failed to discover OpenShift API groups for cluster [" + openshiftUrl + "]");
        }
        // Validation runs before caching, so a cluster missing operators is never cached and is
        // rechecked on every call.
        validateRequiredApiGroups(apiGroups);
        ProviderCapability capability = OpenshiftProviderCapability.create(apiGroups);
        cachedCapability = capability;
        return capability;
    }

    /**
     * Collects every missing group before throwing, so one error names them all; a cluster with
     * only the CDI group yields two entries joined by ", ".
     */
    private void validateRequiredApiGroups(Set<String> apiGroups) {
        List<String> missingGroups = new ArrayList<>();
        if (!apiGroups.contains(OpenshiftConstants.API_GROUP_CDI)) {
            missingGroups.add("cdi.kubevirt.io (CDI operator - required for golden image cloning)");
        }
        if (!apiGroups.contains(OpenshiftConstants.API_GROUP_SNAPSHOT)) {
            missingGroups.add("snapshot.kubevirt.io (Snapshot operator - required for golden image snapshot support");
        }
        if (!apiGroups.contains(OpenshiftConstants.API_GROUP_NAD)) {
            missingGroups.add("k8s.cni.cncf.io (NAD operator - required for VM network connectivity)");
        }
        if (!missingGroups.isEmpty()) {
            String message = "Required OpenShift operators are not installed on cluster [" +
                             openshiftUrl + "]. Missing: " + String.join(", ", missingGroups);
            log.error(message);
            throw new ProviderException(ProviderErrorType.INVALID_CONFIGURATION,
                    ProviderType.OPENSHIFT,
                    openshiftSettings.getProviderUuid(),
                    message);
        }
    }

    @Override
    public ProviderApi operations() {
        if (!providerInitialized) {
            log.error("Provider not initialized, cannot return provider api");
            throw new ProviderException(ProviderErrorType.INVALID_CONFIGURATION,
                    ProviderType.OPENSHIFT,
                    openshiftSettings != null ? openshiftSettings.getProviderUuid() : null,
                    "OpenShift client is not initialized");
        }
        // The same instance built at bootstrap is returned, since updates change the token manager
        // it holds in place.
        return openshiftProviderApi;
    }

    private void initializeFromSettings() {
        // If no URL can be built, this throws only when a hostname parameter is present; otherwise
        // it returns and the client stays uninitialized.
        if (!resolveOpenshiftUrlFromSettings()) {
            if (OpenshiftSettingsUtil.hasHostnameParameter(openshiftSettings)) {
                throw new ProviderException(ProviderErrorType.INVALID_CONFIGURATION,
                        ProviderType.OPENSHIFT,
                        openshiftSettings.getProviderUuid(),
                        "Failed to initialize OpenShift client. Hostname may be missing or invalid");
            }
            return;
        }
        // Credentials are checked after the URL is resolved but before any network call is made.
        final String credentials = requireCredentials(openshiftSettings, "initialize");
        bootstrapProvider(credentials);
        log.debug("Openshift client and api token manager initialized with admin-supplied url {}", openshiftUrl);
    }

    private void updateCredentials(final ProviderSettings newProviderSettings) {
        log.debug("Credentials changed, updating token manager credentials for url {}",
                openshiftUrl);

        // The new credentials are validated before the token manager is touched, so a bad value
        // leaves the current state intact.
        final String updatedCredentials = requireCredentials(newProviderSettings, "update");
        // The old credentials are captured before the swap so a failed verification can restore
        // them.
        final String previousCredentials = AuthSchemeUtil.getCredentialsAsString(
                openshiftSettings);
        openshiftApiTokenManager.setCredentials(updatedCredentials);
        // Dropping the token makes the next request fetch one with the new credentials rather than
        // reuse one issued for the old ones.
        openshiftApiTokenManager.invalidateToken();

        try {
            // Verification uses the current URL, so update never changes which cluster the client
            // talks to.
            OpenshiftCredentialsVerifier.verifyCredentials(
                    openshiftApiTokenManager,
                    openshiftUrl, //use existing url to verify credentials
                    newProviderSettings.getProviderUuid(),
                    OpenshiftConstants.CREDENTIAL_VERIFY_TIMEOUT_MS);
            // Settings are replaced and the capability cache cleared only once verification
            // succeeds, so the next getCapability rediscovers with the new identity.
            openshiftSettings = newProviderSettings;
            cachedCapability = null;
        } catch (ProviderException verificationException) {
            // Rollback restores the old credentials and drops any token obtained with the rejected
            // ones before the original exception is rethrown.
            openshiftApiTokenManager.setCredentials(previousCredentials);
            openshiftApiTokenManager.invalidateToken();
            throw verificationException;
        }
    }

    /**
     * Order matters: OAuth discovery needs the HTTP client, the provider API needs the token
     * manager, and the flag is set last; any RuntimeException tears down what was built and is
     * rethrown.
     */
    private void bootstrapProvider(final String credentials) {
        try {
            buildApiHttpClient();
            OpenshiftHttpUtil.verifyApiServerTlsConnectivity(
                    openshiftApiClient, apiServiceUrl, openshiftSettings);
            discoverOAuthAndCreateTokenManager(credentials);
            createProviderApi();
            OpenshiftCredentialsVerifier.verifyCredentials(
                    openshiftApiTokenManager, openshiftUrl,
                    openshiftSettings.getProviderUuid(),
                    OpenshiftConstants.CREDENTIAL_VERIFY_TIMEOUT_MS);
            finalizeProviderBootstrap();
        } catch (RuntimeException bootstrapFailure) {
            log.error("OpenShift provider bootstrap failed for url {}: {}", openshiftUrl, bootstrapFailure.getMessage());
            resetBootstrapState();
            throw bootstrapFailure;
        }
    }

    /**
     * The trust manager is built from the settings and the discovered OAuth URL, which is used
     * instead of the API service URL for token requests.
     */
    private void discoverOAuthAndCreateTokenManager(final String credentials) {
        final String oauthAuthorizationUrl = OpenshiftOAuthDiscovery.discoverOAuthAuthorizationUrl(
                openshiftApiClient, apiServiceUrl,
                openshiftSettings.getProviderUuid());
        openshiftApiTokenManager = new OpenshiftApiTokenManager(
                oauthAuthorizationUrl,
                credentials,
                OpenshiftSslUtils.buildOAuthTrustManager(openshiftSettings, oauthAuthorizationUrl),
                openshiftSettings.getProviderUuid());
    }

    private void finalizeProviderBootstrap() {
        //api group discovery is created here, but apiGroup is resolved only when getCapability is invoked
        apiGroupDiscovery = new OpenshiftApiGroupDiscovery(
                openshiftApiClient,
                openshiftApiTokenManager,
                apiServiceUrl);
        // Set only after every earlier bootstrap step has succeeded.
        providerInitialized = true;
    }

    /**
     * Returns false and leaves openshiftUrl unchanged when the settings yield no URL.
     */
    private boolean resolveOpenshiftUrlFromSettings() {
        final Optional<String> urlFromSettings = OpenshiftSettingsUtil.buildOpenshiftUrlFromSettings(openshiftSettings);
        if (urlFromSettings.isEmpty()) {
            if (OpenshiftSettingsUtil.hasHostnameParameter(openshiftSettings)) {
                log.debug("Hostname is null or empty, skipping initialization");
            }
            return false;
        }
        openshiftUrl = urlFromSettings.get();
        return true;
    }

    /**
     * The phase string appears only in the debug log, telling a failure at construction from one
     * during update.
     */
    private String requireCredentials(final ProviderSettings providerSettings, final String phase) {
        final String credentials = AuthSchemeUtil.getCredentialsAsString(providerSettings);
        if (credentials == null) {
            log.debug("Credentials are null or invalid during {} for url {}", phase, openshiftUrl);
            throw new ProviderException(ProviderErrorType.OPERATION_FAILED,
                    ProviderType.OPENSHIFT,
                    providerSettings.getProviderUuid(),
                    "Failed to construct credentials from provided settings");
        }
        return credentials;
    }

    /**
     * Unlike close, this leaves cachedCapability alone; it is still null during bootstrap because
     * getCapability needs the flag set.
     */
    private void resetBootstrapState() {
        shutdownActiveConnections();
        openshiftApiClient = null;
        apiClientConfig = null;
        apiServiceUrl = null;
        openshiftProviderApi = null;
        openshiftApiTokenManager = null;
        apiGroupDiscovery = null;
        providerInitialized = false;
    }

    private void shutdownApiClient() {
        OpenshiftHttpUtil.shutdownApiClient(openshiftApiClient, openshiftUrl);
    }

    /**
     * The null check covers a bootstrap that failed before OAuth discovery created a token
     * manager.
     */
    private void shutdownTokenManager() {
        if (openshiftApiTokenManager != null) {
            log.debug("Shutting down token manager for url {}", openshiftUrl);
            openshiftApiTokenManager.close();
        }
    }

    private void shutdownActiveConnections() {
        shutdownTokenManager();
        shutdownApiClient();
    }



    /**
     * During bootstrap the flag is still false, so the client is built; the guard only stops a
     * rebuild on a client that is already initialized.
     */
    private void buildApiHttpClient() {
        if (providerInitialized) {
            log.warn("Openshift api HTTP client has already been initialized");
            return;
        }
        final OpenshiftHttpUtil.ApiClientBundle bundle =
                OpenshiftHttpUtil.createApiHttpClient(openshiftUrl, openshiftSettings);
        apiServiceUrl = bundle.apiServiceUrl();
        openshiftApiClient = bundle.apiClient();
        apiClientConfig = bundle.config();
    }

    private void createProviderApi() {
        openshiftProviderApi = new OpenshiftProviderApi(
                openshiftApiTokenManager,
                openshiftApiClient,
                apiClientConfig,
                openshiftSettings.getProviderUuid());
    }
}

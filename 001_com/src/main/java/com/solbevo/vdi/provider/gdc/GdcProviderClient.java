/*
 * Holds the live backend connection for one GDC provider and lets it be replaced or closed while
 * callers use it. The connection config, Kubernetes ApiClient and ProviderApi sit together in one
 * immutable ClientState behind an AtomicReference, so a reader always sees a matching set. A
 * separate closed flag is checked before each use. Creating or updating builds and auth-checks a
 * whole new state first; only then is it swapped in and the old client's HTTP resources released.
 */
package com.solbevo.vdi.provider.gdc;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.api.ProviderApi;
import com.solbevo.vdi.provider.api.ProviderClient;
import com.solbevo.vdi.provider.api.auth.AuthType;
import com.solbevo.vdi.provider.api.capabilities.ProviderCapability;
import com.solbevo.vdi.provider.api.config.ProviderSettings;
import com.solbevo.vdi.provider.api.enums.ProviderType;
import com.solbevo.vdi.provider.api.exception.ProviderErrorType;
import com.solbevo.vdi.provider.api.exception.ProviderException;
import com.solbevo.vdi.provider.common.task.TaskManager;
import com.solbevo.vdi.provider.gdc.capabilities.GdcProviderCapability;
import com.solbevo.vdi.provider.gdc.client.GdcAuthSanityChecker;
import com.solbevo.vdi.provider.gdc.client.GdcKubernetesClientFactory;
import com.solbevo.vdi.provider.gdc.config.GdcConnectionConfig;

import io.kubernetes.client.openapi.ApiClient;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class GdcProviderClient implements ProviderClient {
    private static final Logger log = Logger.getLogger(GdcProviderClient.class);

    /**
     * Swapped as a unit by update and read by every accessor; set in the constructor, so it is
     * never null once construction succeeds.
     */
    private final AtomicReference<ClientState> state = new AtomicReference<>();
    /**
     * Once true it never returns to false, so close's own shutdown runs at most once.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);

    public GdcProviderClient(ProviderSettings providerSettings) {
        this.state.set(buildState(providerSettings));
    }

    @Override
    public ProviderApi operations() {
        return enforceNotClosed().providerApi();
    }

    @Override
    public ProviderCapability getCapability() {
        enforceNotClosed();
        return GdcProviderCapability.getCapability();
    }

    @Override
    public void update(ProviderSettings settings) {
        // The closed check comes first, so a closed client rejects an update even when the
        // settings are null.
        ClientState currentState = enforceNotClosed();
        if (settings == null) {
            throw new ProviderException(
                    ProviderErrorType.INVALID_CONFIGURATION,
                    ProviderType.GDC,
                    currentState.connectionConfig().getProviderUuid(),
                    "Provider settings cannot be null for update");
        }
        // Objects.equals lets two null UUIDs match; any other difference is rejected before a new
        // backend client is created.
        if (!Objects.equals(settings.getProviderUuid(), currentState.connectionConfig().getProviderUuid())) {
            throw new IllegalStateException("Provider UUID cannot be changed for an existing client");
        }
        // The new state is fully built and authenticated before the swap, so if buildState throws,
        // the old state stays in place and untouched.
        ClientState newState = buildState(settings);
        // getAndSet returns exactly the state this call replaced, so two concurrent updates each
        // shut down a different predecessor.
        ClientState previousState = this.state.getAndSet(newState);
        shutdownBackendClient(previousState.k8sClient(), previousState.connectionConfig().getProviderUuid());
        // If close ran while the new state was being built, the new client is shut down here too.
        if (closed.get()) {
            shutdownBackendClient(newState.k8sClient(), newState.connectionConfig().getProviderUuid());
        }
    }

    @Override
    public void close() {
        // compareAndSet lets only the first caller proceed; later or concurrent calls return
        // without touching the backend.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        ClientState currentState = state.get();
        shutdownBackendClient(currentState.k8sClient(), currentState.connectionConfig().getProviderUuid());
    }

    private ClientState enforceNotClosed() {
        ClientState currentState = state.get();
        if (closed.get()) {
            log.debug("GDC provider client is closed and cannot retrieve state for provider: {}",
                    currentState.connectionConfig().getProviderUuid());
            throw new ProviderException(
                    ProviderErrorType.INVALID_CONFIGURATION,
                    ProviderType.GDC,
                    currentState.connectionConfig().getProviderUuid(),
                    "GDC provider client has been closed and cannot be used");
        }
        return currentState;
    }

    private ClientState buildState(ProviderSettings providerSettings) {
        // The auth type is checked before any network client exists, so rejecting it needs no
        // cleanup; SERVICE_ACCOUNT_KEY_FILE is also the only scheme GdcProviderRegistration
        // declares.
        if (providerSettings.getAuthType() != AuthType.SERVICE_ACCOUNT_KEY_FILE) {
            throw new ProviderException(
                    ProviderErrorType.INVALID_CONFIGURATION,
                    ProviderType.GDC,
                    providerSettings.getProviderUuid(),
                    "Unsupported authentication type: " + providerSettings.getAuthType());
        }
        GdcConnectionConfig connectionConfig = new GdcConnectionConfig(providerSettings);
        // Declared outside the try so the catch can release a client that was created but then
        // failed the auth check or API setup; it stays null if createClient itself throws.
        ApiClient k8sClient = null;
        try {
            k8sClient = GdcKubernetesClientFactory.createClient(connectionConfig);
            GdcAuthSanityChecker.validateAuth(k8sClient, connectionConfig.getProviderUuid());
            GdcProviderApi providerApi = new GdcProviderApi(connectionConfig, TaskManager.getInstance(), k8sClient);
            log.info("GDC provider client initialized for provider: {}", connectionConfig.getProviderUuid());
            return new ClientState(connectionConfig, k8sClient, providerApi);
        } catch (RuntimeException e) {
            closeBackendClient(k8sClient);
            throw e;
        }
    }

    private void shutdownBackendClient(ApiClient k8sClient, String providerUuid) {
        closeBackendClient(k8sClient);
        log.info("GDC provider client closed for provider: {}", providerUuid);
    }

    private void closeBackendClient(ApiClient k8sClient) {
        if (k8sClient != null) {
            // Shutting down the OkHttp dispatcher's executor refuses new asynchronous calls, and
            // evictAll closes idle pooled connections; a null client, as left by a failed
            // createClient, is skipped.
            k8sClient.getHttpClient().dispatcher().executorService().shutdown();
            k8sClient.getHttpClient().connectionPool().evictAll();
        }
    }

    /**
     * Immutable bundle, so a config, its client and the API built on that client are always
     * published and retired together.
     */
    private record ClientState(
            GdcConnectionConfig connectionConfig,
            ApiClient k8sClient,
            GdcProviderApi providerApi
    ) {
    }
}

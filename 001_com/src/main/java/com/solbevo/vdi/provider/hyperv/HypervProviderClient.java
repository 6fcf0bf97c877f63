/*
 * Wraps a Hyper-V connection (HVExecutors) and exposes it as a ProviderClient. create validates
 * the credential, initializes executors and builds a ClientState that holds a service container
 * and a ProviderApi made from discovery, VM and provider operations. The state lives in one
 * volatile field, so update can swap executors, container and API together, while operations and
 * getCapability read it after checking the closed flag. update and close are synchronized against
 * each other, and close runs only once because of an AtomicBoolean; a JVM shutdown hook registered
 * at construction also calls it. The capability description is built once and stays the same
 * across credential updates.
 */
package com.solbevo.vdi.provider.hyperv;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.api.ProviderApi;
import com.solbevo.vdi.provider.api.ProviderClient;
import com.solbevo.vdi.provider.api.capabilities.ProviderCapability;
import com.solbevo.vdi.provider.api.config.FieldConfiguration;
import com.solbevo.vdi.provider.api.config.OperationPlan;
import com.solbevo.vdi.provider.api.config.PerformanceConfig;
import com.solbevo.vdi.provider.api.config.ProviderSettings;
import com.solbevo.vdi.provider.api.enums.DiskType;
import com.solbevo.vdi.provider.api.enums.Feature;
import com.solbevo.vdi.provider.api.enums.ImageType;
import com.solbevo.vdi.provider.api.enums.OperationType;
import com.solbevo.vdi.provider.api.enums.OperationalCapabilityAttributes;
import com.solbevo.vdi.provider.api.enums.OperationalCapabilityType;
import com.solbevo.vdi.provider.api.enums.ProviderType;
import com.solbevo.vdi.provider.api.exception.ProviderErrorType;
import com.solbevo.vdi.provider.api.exception.ProviderException;
import com.solbevo.vdi.provider.api.operations.DiscoveryOperations;
import com.solbevo.vdi.provider.api.operations.ProviderOperations;
import com.solbevo.vdi.provider.api.operations.VmOperations;
import com.solbevo.vdi.provider.hyperv.common.HVCredential;
import com.solbevo.vdi.provider.hyperv.common.HVServiceContainer;
import com.solbevo.vdi.provider.hyperv.config.HypervFieldConfigurationBuilder;
import com.solbevo.vdi.provider.hyperv.operations.HVProviderOperations;
import com.solbevo.vdi.provider.hyperv.operations.HVVmOperations;
import com.solbevo.vdi.provider.hyperv.operations.HypervDiscoveryOperations;
import com.solbevo.vdi.provider.hyperv.powershell.impl.HVExecutors;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implementation of ProviderClient for HyperV virtualization platform.
 * 
 * <p><b>Lifecycle:</b></p>
 * <ul>
 * <li>This facade owns the provider lifecycle through {@link #create(HVCredential)} and {@link #close()}.</li>
 * <li>Credential changes are handled by {@link #update(ProviderSettings)}, which creates a new connection first,
 *     then switches services and closes the old connection.</li>
 * </ul>
 * 
 * @see ProviderClient
 */
public class HypervProviderClient implements ProviderClient, AutoCloseable {
    
    private static final Logger log = Logger.getLogger(HypervProviderClient.class);
    
    /**
     * Groups the executors, the service container built on them and the API built on that
     * container. One volatile write replaces all three at once, and a reader that copies the state
     * reference sees a matching set.
     */
    private record ClientState(
        HVExecutors hvExecutors,
        HVServiceContainer serviceContainer,
        ProviderApi providerApi
    ) {
    }

    /**
     * Replaced only by swapCacheAndRebuildState, and never set to null after construction.
     */
    private volatile ClientState state;
    private final ProviderCapability capability;
    /**
     * Compared against incoming settings in update, and replaced only after the new connection has
     * been validated.
     */
    private volatile HVCredential currentCredential;
    /**
     * Set once by close and never reset, so a closed client stays unusable.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);
    /**
     * Kept so close can deregister the same Thread instance that was registered.
     */
    private Thread shutdownHook;
    
    /**
     * Private constructor.
     */
    private HypervProviderClient(HVExecutors hvExecutors, HVCredential credential) {
        // Built first, so null executors fail here, before the credential check and before any
        // shutdown hook is registered.
        this.state = buildState(hvExecutors);
        this.currentCredential = Objects.requireNonNull(credential, "Credential cannot be null");
        this.capability = initializeCapability();
        
        // Registered last, so if the constructor throws earlier, no hook is left pointing at a
        // half-built client.
        registerShutdownHook();
        
        log.info("Initialized HypervProviderClient");
    }
    
    /**
     * Creates a new HypervProviderClient.
     * 
     * <p>This method initializes the executors for the given credential before
     * returning the client. Callers must close the client
     * or use try-with-resources.</p>
     * 
     * @param credential HyperV credentials (must not be null)
     * @return A connected HypervProviderClient
     * @throws IllegalArgumentException if credential is invalid
     * @throws ProviderException if initialization fails
     */
    public static HypervProviderClient create(HVCredential credential) {
        // Runs before the try block, so a bad credential throws IllegalArgumentException before
        // any executors exist and before the log line below reads the credential.
        validateCredential(credential);
        
        HVExecutors executors = null;
        try {
            log.info("Creating HypervProviderClient for host: {}, user: {}", 
                credential.getDomain(), credential.getUsername());
            
            // If this throws, executors stays null and cleanupOnFailure does nothing. If the
            // constructor throws after this line, the initialized executors are closed.
            executors = HVExecutors.initialize(credential);
            log.debug("Successfully initialized HVExecutors");
            
            final HypervProviderClient client = new HypervProviderClient(executors, credential);
            log.info("Successfully created HypervProviderClient");
            return client;
            
        } catch (final IllegalArgumentException e) {
            cleanupOnFailure(executors);
            // Both known exception types are rethrown unchanged after cleanup, with only their
            // message logged. Any other exception is logged with its stack trace and wrapped as
            // CONNECTION_FAILED, carrying the provider UUID.
            log.error("Invalid provider configuration: {}", e.getMessage());
            throw e;
            
        } catch (final ProviderException e) {
            cleanupOnFailure(executors);
            log.error("Provider initialization failed: {}", e.getMessage());
            throw e;
            
        } catch (final Exception e) {
            cleanupOnFailure(executors);
            log.error("Unexpected error during client creation", e);
            throw new ProviderException(
                ProviderErrorType.CONNECTION_FAILED,
                ProviderType.HYPER_V,
                credential.getProviderUuid(),
                "Failed to create HyperV provider client: " + e.getMessage(),
                e
            );
        }
    }
    
    /**
     * Validates HyperV credentials before client creation.
     */
    private static void validateCredential(HVCredential credential) {
        if (credential == null) {
            throw new IllegalArgumentException("Credential cannot be null");
        }
        // Trimming also rejects values made only of whitespace, such as "  ". The password is not
        // checked here.
        if (credential.getDomain() == null || credential.getDomain().trim().isEmpty()) {
            throw new IllegalArgumentException("Domain cannot be null or empty");
        }
        if (credential.getUsername() == null || credential.getUsername().trim().isEmpty()) {
            throw new IllegalArgumentException("Username cannot be null or empty");
        }
        log.debug("Credential validation successful for host: {}", credential.getDomain());
    }
    
    /**
     * Cleans up resources on initialization failure.
     */
    private static void cleanupOnFailure(HVExecutors executors) {
        // Accepts null, so callers can pass whatever was assigned before the failure. An error
        // during close is only logged, so the original exception is the one that propagates.
        if (executors != null) {
            try {
                executors.close();
                log.debug("Cleaned up HVExecutors after initialization failure");
            } catch (final Exception cleanupEx) {
                log.warn("Error closing executors during cleanup", cleanupEx);
            }
        }
    }

    private static ProviderApi buildProviderApi(HVServiceContainer serviceContainer, HVExecutors hvExecutors) {
        final var discoveryOps = new HypervDiscoveryOperations(hvExecutors);
        final var vmOps = new HVVmOperations(serviceContainer);
        final var providerOps = new HVProviderOperations(serviceContainer);
        return new HypervProviderApi(discoveryOps, vmOps, providerOps);
    }
    /**
     * Registers a JVM shutdown hook to ensure resources are closed
     * even if the client is not explicitly closed.
     */
    private void registerShutdownHook() {
        // The hook checks the flag first and does nothing if the client was already closed.
        // Otherwise close runs on the hook thread, where the IllegalStateException catch in close
        // covers removeShutdownHook failing during shutdown.
        shutdownHook = new Thread(() -> {
            if (!closed.get()) {
                log.warn("Shutdown hook triggered - forcing cleanup of HypervProviderClient");
                close();
            }
        }, "HypervClient-ShutdownHook");
        
        Runtime.getRuntime().addShutdownHook(shutdownHook);
    }
    
    @Override
    public synchronized void update(ProviderSettings settings) {
        if (settings == null) {
            log.debug("Provider settings are null during HypervProviderClient update for host {}", currentCredential != null ? currentCredential.getDomain() : null);
            throw new ProviderException(
                ProviderErrorType.MISSING_REQUIRED_PARAMETER,
                ProviderType.HYPER_V,
                currentCredential != null ? currentCredential.getProviderUuid() : null,
                "Provider settings cannot be null"
            );
        }

        if (closed.get()) {
            log.debug("Provider not initialized, cannot update Hyper-V client for host {}", currentCredential != null ? currentCredential.getDomain() : null);
            throw new ProviderException(
                ProviderErrorType.INVALID_CONFIGURATION,
                ProviderType.HYPER_V,
                settings.getProviderUuid(),
                "Hyper-V client is not initialized and cannot be updated"
            );
        }

        // The UUID keys the executor swap in swapCacheAndRebuildState, so a client stays bound to
        // one provider for its whole lifetime.
        if (!Objects.equals(settings.getProviderUuid(), currentCredential.getProviderUuid())) {
            throw new ProviderException(
                ProviderErrorType.INVALID_CONFIGURATION,
                ProviderType.HYPER_V,
                settings.getProviderUuid(),
                "Provider UUID cannot be changed for an existing Hyper-V client"
            );
        }

        log.debug("Updating Hyper-V client for host {}", currentCredential.getDomain());

        HVCredential newCredential = HVCredential.fromProviderSettings(settings);

        if(!credentialsChanged(currentCredential, newCredential)) {
            log.debug("No credential changes detected for host {}", currentCredential.getDomain());
            return;
        }

        updateCredentials(newCredential);
    }

    private boolean credentialsChanged(HVCredential current, HVCredential updated) {
        // Objects.equals treats two nulls as equal. A change to the password alone still returns
        // true and forces a reconnect.
        return !Objects.equals(current.getDomain(), updated.getDomain()) ||
                !Objects.equals(current.getUsername(), updated.getUsername()) ||
                !Objects.equals(current.getPassword(), updated.getPassword());
    }

    private void updateCredentials(HVCredential newCredential) {
        // The new credential must pass the same checks as in create before any connection is
        // opened.
        validateCredential(newCredential);

        HVExecutors newExecutors = null;
        try {
            // The steps run in order: connect, swap, then close the old executors. The old
            // executors stay active until the new ones are validated, so a failed connect or
            // validation leaves the client on its previous credential and state.
            newExecutors = connectAndValidate(newCredential);
            HVExecutors oldExecutors = swapCacheAndRebuildState(newCredential, newExecutors);
            closeOldExecutors(oldExecutors, newExecutors, newCredential.getProviderUuid());

            log.info("Successfully updated credentials for Hyper-V host {}", newCredential.getDomain());
        } catch (final ProviderException e) {
            // newExecutors is still null if createFresh itself threw, and cleanupOnFailure skips
            // that case.
            cleanupOnFailure(newExecutors);
            log.error("Failed to connect with new credentials for host {}, update rejected", newCredential.getDomain(), e);
            throw e;
        } catch (final Exception e) {
            cleanupOnFailure(newExecutors);
            log.error("Unexpected error connecting with new credentials for host {}, update rejected", newCredential.getDomain(), e);
            throw new ProviderException(
                ProviderErrorType.CONNECTION_FAILED, ProviderType.HYPER_V,
                newCredential.getProviderUuid(),
                "Failed to connect with updated Hyper-V credentials: " + e.getMessage(), e
            );
        }
    }

    private HVExecutors connectAndValidate(HVCredential newCredential) {
        // Logs the username change as old -> new. The password is never logged.
        log.debug("Attempting new connection for credential update on host {}, user: {} -> {}", newCredential.getDomain(), currentCredential != null ? currentCredential.getUsername() : null, newCredential.getUsername());

        HVExecutors newExecutors = HVExecutors.createFresh(newCredential);

        // isConnected is checked first, so an unreachable host or bad credential gets a specific
        // message. validateConnection then runs its own check and may throw.
        if (!newExecutors.isConnected()) {
            throw new ProviderException(
                ProviderErrorType.CONNECTION_FAILED, ProviderType.HYPER_V,
                newCredential.getProviderUuid(),
                "Failed to connect to Hyper-V host: " + newCredential.getDomain() + ". Verify the host is reachable and credentials are correct."
            );
        }

        newExecutors.validateConnection();
        log.debug("Connection validated successfully for host {}, user: {}", newCredential.getDomain(), newCredential.getUsername());

        return newExecutors;
    }

    private HVExecutors swapCacheAndRebuildState(HVCredential newCredential, HVExecutors newExecutors) {
        // The returned executors are whatever the cache held for this UUID before the swap. That
        // may be null or the same instance, and closeOldExecutors handles both.
        HVExecutors oldExecutors = HVExecutors.swapInCache(newCredential.getProviderUuid(), newExecutors);
        // The volatile write publishes the new executors, container and API together. Callers that
        // already hold the previous ProviderApi keep using the old objects.
        this.state = buildState(newExecutors);
        this.currentCredential = newCredential;

        // Identity hashes let the logs show that a later operations() call returns this rebuilt
        // API.
        log.info("Active provider state for provider {}, user: {}, ProviderApi identity: {}, VmOperations identity: {}",
                newCredential.getProviderUuid(), newExecutors.getUsername(),
                identity(state.providerApi()), identity(state.providerApi().vmOperations()));

        return oldExecutors;
    }

    private void closeOldExecutors(HVExecutors oldExecutors, HVExecutors newExecutors, String providerUuid) {
        // Skipped when nothing was cached before, when the cache already held the new instance, or
        // when the old executors were already closed. This keeps close from running twice or on
        // the live connection.
        if (oldExecutors == null || oldExecutors == newExecutors || oldExecutors.isClosed()) {
            return;
        }

        try {
            oldExecutors.close();
            log.info("Closed old HVExecutors after credential update for provider: {}, old user: {}", providerUuid, oldExecutors.getUsername());
        } catch (final Exception e) {
            log.warn("Error closing old executors after credential update for provider: {}, old user: {}", providerUuid, oldExecutors.getUsername(), e);
        }
    }

    @Override
    public synchronized void close() {
        // compareAndSet lets only the first caller proceed, including the shutdown hook. Later
        // calls just log and return.
        if (!closed.compareAndSet(false, true)) {
            log.debug("HypervProviderClient already closed, skipping cleanup");
            return;
        }
        
        try {
            // removeShutdownHook throws IllegalStateException once the JVM is shutting down, which
            // is the case when close runs from the hook itself.
            Runtime.getRuntime().removeShutdownHook(shutdownHook);
        } catch (final IllegalStateException e) {
            // JVM is already shutting down
        }
        
        log.info("Closing HypervProviderClient");
        
        try {
            // Reads the volatile field once, so the null checks and the close act on the same
            // snapshot.
            final var currentState = state;
            if (currentState != null && currentState.hvExecutors() != null) {
                currentState.hvExecutors().close();
                log.debug("Closed HVExecutors");
            }
        } catch (final Exception e) {
            // Errors are logged, not rethrown, so close always finishes and the client stays
            // marked closed.
            log.error("Error closing HVExecutors", e);
        }
        
        log.info("HypervProviderClient closed successfully");
    }
    
    @Override
    public ProviderCapability getCapability() {
        // Returns the capability built in the constructor, unchanged after credential updates.
        ensureNotClosed();
        return capability;
    }
    
    @Override
    public ProviderApi operations() {
        ensureNotClosed();
        // Copied once, so the logged username and identities describe the same ProviderApi that is
        // returned even if update swaps the state meanwhile. This method is not synchronized, and
        // currentCredential is read separately.
        ClientState currentState = state;
        log.info("Returning provider operations for provider {}, user: {}, ProviderApi identity: {}, VmOperations identity: {}",
                currentCredential.getProviderUuid(), currentState.hvExecutors().getUsername(),
                identity(currentState.providerApi()), identity(currentState.providerApi().vmOperations()));
        return currentState.providerApi();
    }
    
    /**
     * Ensures the client has not been closed.
     */
    private void ensureNotClosed() {
        if (closed.get()) {
            // Thrown as IllegalStateException, unlike the ProviderException that update throws for
            // a closed client.
            throw new IllegalStateException("HypervProviderClient has been closed and cannot be reused");
        }
    }

    private static ClientState buildState(HVExecutors hvExecutors) {
        Objects.requireNonNull(hvExecutors, "HVExecutors cannot be null");
        // VM and provider operations share one service container, while discovery operations use
        // the executors directly.
        final HVServiceContainer serviceContainer = new HVServiceContainer(hvExecutors);
        final DiscoveryOperations discoveryOps = new HypervDiscoveryOperations(hvExecutors);
        final VmOperations vmOps = new HVVmOperations(serviceContainer);
        final ProviderOperations providerOps = new HVProviderOperations(serviceContainer);
        final ProviderApi providerApi = new HypervProviderApi(discoveryOps, vmOps, providerOps);

        return new ClientState(hvExecutors, serviceContainer, providerApi);
    }

    private static String identity(Object object) {
        // The hex identity hash tells instances apart in logs without depending on their toString.
        return Integer.toHexString(System.identityHashCode(object));
    }
    
    /**
     * Initializes the provider capability with field configurations, workflows,
     * and performance metrics.
     */
    private ProviderCapability initializeCapability() {
        final Map<Feature, FieldConfiguration> fieldConfigs = createFieldConfigurationMap();
        final Map<OperationalCapabilityType, OperationPlan> operationalCapabilities = createOperationalCapabilityMap();
        final ProviderCapability providerCapability = new ProviderCapability(fieldConfigs, operationalCapabilities);
        // The performance config is taken from the capability and changed in place, so the timings
        // set next become part of the returned capability.
        final PerformanceConfig performanceConfig = providerCapability.getPerformanceConfig();

        configurePerformanceConfig(performanceConfig);

        return providerCapability;
    }

    private static void configurePerformanceConfig(PerformanceConfig performanceConfig) {
        // 1.hr
        performanceConfig.setExecutionTime(OperationType.CLONE_VM, toSeconds(3_600_000));
        //10 min
        performanceConfig.setExecutionTime(OperationType.DELETE_VM, toSeconds(600_000));
        // 600_000 milliseconds converts to 600 seconds, the same value used for DELETE_VM.
        performanceConfig.setExecutionTime(OperationType.DELETE_VM_SNAPSHOT, toSeconds(600_000));
        performanceConfig.setExecutionTime(OperationType.DELETE_TEMPLATES, toSeconds(600_000));
        // 10 min
        performanceConfig.setExecutionTime(OperationType.CREATE_VM_SNAPSHOT, toSeconds(600_000));
        performanceConfig.setExecutionTime(OperationType.REVERT_VM_SNAPSHOT, toSeconds(600_000));

        // Timeouts are passed as plain numbers with no toSeconds conversion. CLONE_VM gets 90 and
        // the other five operations get 20.
        performanceConfig.setTimeout(OperationType.CLONE_VM, 90);
        performanceConfig.setTimeout(OperationType.DELETE_VM, 20);
        performanceConfig.setTimeout(OperationType.DELETE_VM_SNAPSHOT, 20);
        performanceConfig.setTimeout(OperationType.DELETE_TEMPLATES, 20);

        performanceConfig.setTimeout(OperationType.CREATE_VM_SNAPSHOT, 20);
        performanceConfig.setTimeout(OperationType.REVERT_VM_SNAPSHOT, 20);

    }
    
    /**
     * Creates the field configuration map for all supported features.
     */
    private Map<Feature, FieldConfiguration> createFieldConfigurationMap() {
        // EnumMap keeps entries in Feature declaration order, and the unmodifiable wrapper stops
        // callers from changing the capability's field list.
        final Map<Feature, FieldConfiguration> fieldConfig = new EnumMap<>(Feature.class);

        fieldConfig.put(Feature.GOLDEN_IMAGE, HypervFieldConfigurationBuilder.buildGoldenImageConfiguration());
        fieldConfig.put(Feature.COMPUTE_CONTAINER, HypervFieldConfigurationBuilder.buildComputeContainerConfiguration());
        fieldConfig.put(Feature.DISK_TYPE, HypervFieldConfigurationBuilder.buildDiskTypeConfiguration());
        fieldConfig.put(Feature.NETWORK, HypervFieldConfigurationBuilder.buildNetworkConfiguration());
        fieldConfig.put(Feature.STORAGE, HypervFieldConfigurationBuilder.buildStorageContainerConfiguration());
        
        log.debug("Initialized {} field configurations", fieldConfig.size());
        return Collections.unmodifiableMap(fieldConfig);
    }
    
    /**
     * Creates the operational capability map.
     */
    private Map<OperationalCapabilityType, OperationPlan> createOperationalCapabilityMap() {
        final Map<OperationalCapabilityType, OperationPlan> workflows = new EnumMap<>(OperationalCapabilityType.class);

        // These two types are present as keys with a null plan, which EnumMap allows, whereas
        // Map.of would throw on a null value.
        workflows.put(OperationalCapabilityType.PRIME_TO_TEMPLATE, null);
        workflows.put(OperationalCapabilityType.DISABLE_VTPM_MANAGEMENT, null);

        // A single-valued attribute that declares golden images as TEMPLATE_VM, stored by its enum
        // name.
        final OperationPlan imageType = OperationPlan.builder()
                .attributes(Map.of(
                        OperationalCapabilityAttributes.GOLDEN_IMAGE_TYPE,
                        ImageType.TEMPLATE_VM.name()
                ))
                .build();
        workflows.put(OperationalCapabilityType.SUPPORTED_GOLDEN_IMAGE_TYPE, imageType);

        // Uses multiAttributes with a one-element list, so FULL is the only clone disk type
        // offered.
        final OperationPlan diskType= OperationPlan.builder()
                .multiAttributes(Map.of(
                        OperationalCapabilityAttributes.CLONE_DISK_TYPE,
                        List.of(DiskType.FULL.toString())
                ))
                .build();
        workflows.put(OperationalCapabilityType.SUPPORTED_CLONE_DISK_TYPE, diskType);

        // Logs 4: the two entries with a null plan plus the two built plans.
        log.debug("Initialized {} operational capabilities", workflows.size());
        return Collections.unmodifiableMap(workflows);
    }

    private static int toSeconds(int millis) {
        // Rounds up with integer division. 3_600_000 gives 3600 and 600_000 gives 600 exactly,
        // while 1500 would give 2.
        return (millis + 999) / 1000;
    }
}

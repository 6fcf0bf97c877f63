package com.solbevo.vdi.provider.api.registry;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.api.ProviderClient;
import com.solbevo.vdi.provider.api.ProviderDescriptor;
import com.solbevo.vdi.provider.api.ProviderRegistration;
import com.solbevo.vdi.provider.api.config.ProviderSettings;
import com.solbevo.vdi.provider.api.enums.ProviderType;
import com.solbevo.vdi.provider.api.exception.ProviderErrorType;
import com.solbevo.vdi.provider.api.exception.ProviderException;

import java.util.Collection;
import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

/**
 * Registry for managing provider registrations and their client instances.
 *
 * <p>This registry maintains a mapping of {@link ProviderType} to {@link ProviderRegistration} and
 * manages {@link ProviderClient} instances keyed by {@link ProviderSettings#getProviderUuid()}
 */
public class ProviderRegistry {

    /** Singleton instance of the ProviderRegistry. */
    private static final ProviderRegistry INSTANCE = new ProviderRegistry();

    /** Concurrent hash map to store provider registrations by their type. */
    private final ConcurrentHashMap<ProviderType, ProviderRegistration> registrations =
            new ConcurrentHashMap<>();

    /**
     * Concurrent hash map to store provider clients by their unique ID. Key is instanceId (from
     * ProviderSettings.getProviderUuid())
     */
    private final ConcurrentHashMap<String, ProviderClient> clients = new ConcurrentHashMap<>();

    /** Lock to synchronize access to the clients map. */
    private final Lock clientLock = new ReentrantLock();

    /** Logger instance for logging events in this class. */
    private static final Logger log = Logger.getLogger(ProviderRegistry.class);

    /** Package-private constructor to prevent external instantiation. */
    ProviderRegistry() {
        // Load all provider registrations using ServiceLoader
        ServiceLoader<ProviderRegistration> loader =
                ServiceLoader.load(ProviderRegistration.class);
        // This runs while INSTANCE is being initialized, before the static log field below is
        // assigned, so logging here would hit a null logger. If two registrations declare the same
        // ProviderType, only the one loaded last is kept. An exception from a provider propagates
        // and fails class initialization.
        for (ProviderRegistration pr : loader) {
            registrations.put(pr.getDescriptor().getProviderType(), pr);
        }
    }

    /**
     * Returns the singleton instance of the ProviderRegistry.
     *
     * @return the singleton instance of ProviderRegistry
     */
    public static ProviderRegistry getInstance() {
        // The instance is created when the class loads. The package-private constructor lets code
        // in this package build further registries, each loading registrations again and keeping
        // its own client map.
        return INSTANCE;
    }

    /**
     * Returns an unmodifiable collection of the descriptors of supported provider types.
     *
     * @return an unmodifiable collection of supported provider descriptors
     */
    public Collection<ProviderDescriptor> supportedTypes() {
        // Descriptors are collected into a set, so equal descriptors collapse to one. With no
        // registrations loaded the result is empty.
        return registrations.values().stream()
                .map(ProviderRegistration::getDescriptor)
                .collect(Collectors.toUnmodifiableSet());
    }

    /**
     * Gets or creates a ProviderClient instance based on the given ProviderSettings. If a client
     * for the instanceId already exists, it returns the existing client. Otherwise, it creates a
     * new instance, registers it, and returns it.
     *
     * @param settings the provider configuration settings
     * @return a ProviderClient instance
     * @throws ProviderException if settings are invalid or provider type not supported
     */
    public ProviderClient getOrCreateClient(ProviderSettings settings) {
        ProviderType providerType = validateSettings(settings);
        String instanceId = settings.getProviderUuid();

        // Check if a client already exists for this instanceId
        ProviderClient client = clients.get(instanceId);
        // This read takes no lock, which ConcurrentHashMap allows alongside the locked writes
        // below. An existing client is returned as it is, and settings that differ from its own
        // are not applied; updateClient does that.
        if (client != null) {
            log.debug("Returning existing ProviderClient for instanceId: {}", instanceId);
            return client;
        }

        // Create a new client and register it
        ProviderRegistration reg = registrations.get(providerType);
        // The settings passed validation, but no ServiceLoader registration declared this type. It
        // is reported as INVALID_PARAMETER, unlike the MISSING_REQUIRED_PARAMETER errors from
        // validateSettings.
        if (reg == null) {
            log.error("Provider type '{}' is not supported", providerType);
            throw ProviderException.of(
                    ProviderErrorType.INVALID_PARAMETER,
                    providerType,
                    instanceId,
                    "Provider type '" + providerType + "' is not supported");
        }
        // The client is created outside clientLock, so clients for different instanceIds can be
        // created in parallel, as initializeClients does. Two callers with the same new instanceId
        // can therefore both reach this line.
        ProviderClient newClient = reg.createClient(settings);

        // Register the newly created client under lock so clients are closed even if concurrent
        // creation prevents insertion into the map.
        clientLock.lock();
        try {
            // Check again under the lock, because the lookup before creation ran without it and
            // another caller may have inserted a client since. Putting without this check would
            // replace that client and leave it open but unreachable.
            ProviderClient existing = clients.get(instanceId);
            if (existing != null) {
                // Another thread registered a client while we were creating one. Close the newly
                // created client to release resources and return the existing one.
                try {
                    // A close failure is only logged, and the caller still receives the existing
                    // client.
                    newClient.close();
                } catch (Exception e) {
                    log.warn(
                            "Failed to close redundant ProviderClient for instanceId: {}",
                            instanceId,
                            e);
                }
                return existing;
            }

            clients.put(instanceId, newClient);
            log.info(
                    "Created and registered new ProviderClient for providerType: {}, instanceId: {}",
                    providerType,
                    instanceId);
            return newClient;
        } finally {
            clientLock.unlock();
        }
    }

    /**
     * Updates the ProviderClient instance for the given ProviderSettings. If a client for the
     * instanceId already exists, it updates the existing client. If no client exists, it creates a
     * new one and registers it.
     *
     * @param settings the provider configuration settings to update
     * @throws ProviderException if settings are invalid or provider type not supported
     */
    public void updateClient(ProviderSettings settings) {
        ProviderType providerType = validateSettings(settings);
        String instanceId = settings.getProviderUuid();

        // The update runs while holding the lock, so it cannot interleave with closeClient or
        // cleanup closing the same client.
        clientLock.lock();
        try {
            ProviderClient client = clients.get(instanceId);
            if (client != null) {
                client.update(settings);
                log.debug("Updated ProviderClient for instanceId: {}", instanceId);
                return;
            }
        } finally {
            clientLock.unlock();
        }

        // Outside the lock, create a new client and then insert it atomically under the lock.
        log.info(
                "No ProviderClient registered for instanceId: {}; creating with provided settings",
                instanceId);
        ProviderRegistration reg = registrations.get(providerType);
        if (reg == null) {
            log.error("Provider type '{}' is not supported", providerType);
            throw ProviderException.of(
                    ProviderErrorType.INVALID_PARAMETER,
                    providerType,
                    instanceId,
                    "Provider type '" + providerType + "' is not supported");
        }

        ProviderClient newClient = reg.createClient(settings);

        clientLock.lock();
        try {
            ProviderClient existing = clients.get(instanceId);
            if (existing != null) {
                // Another thread inserted a client concurrently. Close the newly created client and
                // update the existing one.
                try {
                    newClient.close();
                } catch (Exception e) {
                    log.warn(
                            "Failed to close redundant ProviderClient created during update for instanceId: {}",
                            instanceId,
                            e);
                }
                // The caller's settings still reach the client that won, so updateClient has the
                // same effect whichever thread inserted first.
                existing.update(settings);
                log.debug(
                        "Updated ProviderClient for instanceId: {} after concurrent registration",
                        instanceId);
                return;
            }

            // No concurrent insert, register the newly created client
            clients.put(instanceId, newClient);
            log.info(
                    "Created and registered ProviderClient during update for providerType: {}, instanceId: {}",
                    providerType,
                    instanceId);
        } finally {
            clientLock.unlock();
        }
    }

    /**
     * Validates the ProviderSettings object.
     *
     * @param settings the provider configuration settings to validate
     * @return the provider type of the settings
     * @throws ProviderException if settings are null or missing required fields
     */
    private ProviderType validateSettings(ProviderSettings settings) {
        // Validate settings
        if (settings == null) {
            log.error("Provider settings are null");
            throw ProviderException.of(
                    ProviderErrorType.MISSING_REQUIRED_PARAMETER,
                    null,
                    null,
                    "Provider settings cannot be null");
        }

        ProviderType providerType = settings.getProviderType();
        if (providerType == null) {
            log.error("Provider type is null");
            throw ProviderException.of(
                    ProviderErrorType.MISSING_REQUIRED_PARAMETER,
                    null,
                    null,
                    "Provider type cannot be null");
        }

        String instanceId = settings.getProviderUuid();
        // A whitespace-only ID is rejected, but the ID is used untrimmed as the map key, so " a"
        // and "a" name different clients.
        if (instanceId == null || instanceId.trim().isEmpty()) {
            log.error("Instance ID is null or empty for providerType: {}", providerType);
            throw ProviderException.of(
                    ProviderErrorType.MISSING_REQUIRED_PARAMETER,
                    providerType,
                    null,
                    "Instance ID cannot be null or empty");
        }
        return providerType;
    }

    /**
     * Retrieves the provider registration associated with the specified provider type.
     *
     * @param providerType the provider type to look up
     * @return the registration for that type, or {@code null} if the type is not registered
     */
    public ProviderRegistration getRegistration(ProviderType providerType) {
        return registrations.get(providerType);
    }

    /**
     * Initializes ProviderClient instances for a list of ProviderSettings. Failures for individual
     * settings are logged and do not stop the others.
     *
     * @param settingsList the list of provider configuration settings
     */
    public void initializeClients(List<ProviderSettings> settingsList) {
        // A null list fails fast, whereas a null element inside it is caught and logged on its
        // own.
        if (settingsList == null) {
            log.error("Provider settings list is null");
            throw ProviderException.of(
                    ProviderErrorType.MISSING_REQUIRED_PARAMETER,
                    null,
                    null,
                    "Provider settings list cannot be null");
        }

		// Entries run concurrently on the common fork-join pool. Entries sharing a UUID end up
		// with a single client, one entry's client winning while the others are closed. Null or
		// invalid entries throw from validateSettings and are only logged here.
		settingsList.parallelStream()
				.forEach(settings -> {
					try {
						getOrCreateClient(settings);
					} catch (Exception e) {
						log.error("Failed to initialize ProviderClient for providerType: {}, instanceId: {}",
								settings == null ? null : settings.getProviderType(),
								settings == null ? null : settings.getProviderUuid(), e);
					}
				});
    }

    /**
     * Closes and removes all registered ProviderClient instances.
     */
    public void cleanup() {
        clientLock.lock();
        try {
            log.info("Tearing down all ProviderClients. Total: {}", clients.size());
            for (ProviderClient client : clients.values()) {
                try {
                    client.close();
                    log.debug("Closed ProviderClient: {}", client);
                } catch (Exception e) {
                    log.error("Error closing ProviderClient: {}", client, e);
                }
            }
            // Clients whose close threw are removed as well.
            clients.clear();
            log.info("All ProviderClients have been removed.");
        } finally {
            clientLock.unlock();
        }
    }

    /**
     * Closes and removes the ProviderClient instance for a specific instance ID.
     * @param instanceId the unique identifier of the ProviderClient to close and remove
     */
    public void closeClient(String instanceId) {
        if (instanceId == null || instanceId.trim().isEmpty()) {
            log.warn("Attempted to close client with null or empty instanceId");
            return;
        }

        clientLock.lock();
        try {
            // The client is removed before it is closed, so the entry is gone even when close
            // throws.
            ProviderClient client = clients.remove(instanceId);
            if (client != null) {
                try {
                    client.close();
                    log.info("Closed and removed ProviderClient for instanceId: {}", instanceId);
                } catch (Exception e) {
                    log.error("Error closing ProviderClient for instanceId: {}", instanceId, e);
                }
            } else {
                log.warn(
                        "No ProviderClient found for instanceId: {} to close and remove",
                        instanceId);
            }
        } finally {
            clientLock.unlock();
        }
    }

    /**
     * Retrieves an existing ProviderClient instance for a specific instance ID.
     * @param instanceId the unique identifier of the ProviderClient to retrieve
     * @return the ProviderClient instance, or null if not found
     */
    public ProviderClient getClient(String instanceId) {
        // This read takes no clientLock. A blank ID returns null, the same result as an unknown
        // one.
        if (instanceId == null || instanceId.trim().isEmpty()) {
            log.warn("Attempted to get client with null or empty instanceId");
            return null;
        }

        return clients.get(instanceId);
    }
}

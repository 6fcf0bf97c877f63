package com.solbevo.vdi.generic;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.api.ProviderClient;
import com.solbevo.vdi.provider.api.auth.AuthType;
import com.solbevo.vdi.provider.api.config.ApiRequestParameterDefinition;
import com.solbevo.vdi.provider.api.config.ProviderSettings;
import com.solbevo.vdi.provider.api.registry.ProviderRegistry;

import java.util.List;

/**
 * Utility class for initializing and uninitializing capacity provider clients
 * in the registry.
 * 
 * This centralizes the business logic for provider lifecycle management.
 */
public class ProviderLifecycleManager {

  private static final Logger log = Logger.getLogger(ProviderLifecycleManager.class);

  private ProviderLifecycleManager() {
    // Utility class
  }

  /**
   * Gets or initializes a provider client.
   * If the client is not in the registry, it initializes it from the configuration.
   *
   * - Fast path: if client already exists, return it immediately.
   * - Slow path: acquire provider-level lock, recheck, initialize once.
   * - Prevents duplicate initialization across threads.
   *
   */

  public static ProviderClient getOrCreateProviderClient(String providerId) {
    // Null is returned for a null id, a missing config, a config replaced during the wait, or a
    // failed initialization. Callers must handle null.
    if (providerId == null) {
      return null;
    }

    ProviderRegistry registry = ProviderRegistry.getInstance();

    // Fast path
    ProviderClient client = registry.getClient(providerId);
    if (client != null) {
      return client;
    }

    CapacityProviderConfigManager cfgMgr = CapacityProviderConfigManager.getInstance();
    ProviderConfig cfg = cfgMgr.getById(providerId);

    if (cfg == null) {
      return null;
    }

    // Per-provider lock using the config instance
    synchronized (cfg) {

      // Re-check config identity (may change under us)
      ProviderConfig cfgNow = cfgMgr.getById(providerId);

      // If the manager replaced the config while this thread waited, the old instance no longer
      // guards this provider. Returning null avoids creating a client from outdated settings under
      // a lock that other callers may not share.
      if (cfgNow != cfg) {
        // Stale snapshot; bail out to avoid initializing from old config
        return null;
      }

      // Re-check registry again while holding lock
      client = registry.getClient(providerId);

      if (client == null) {

        initializeProvider(cfg);

        // initializeProvider swallows every failure, so a null here is the only sign that
        // initialization failed.
        client = registry.getClient(providerId);
      }

      return client;
    }
  }

  /**
   * Initializes a provider client from the given configuration.
   *
   * Sequence:
   * - Locks on the config instance to prevent concurrent operations for the same
   * provider.
   * - Extracts provider metadata from the config (ID, type, auth type, auth
   * parameters).
   * - Retrieves auth parameter definitions for the provider type and auth type.
   * - Logs initialization start.
   * - Builds ProviderSettings containing all configuration needed to initialize
   * the client.
   * - Initializes the provider via registry's getOrCreateClient.
   * - Logs success/failure status; initialization errors are logged, not rethrown.
   *
   */

  public static void initializeProvider(ProviderConfig config) {

    synchronized (config) {

      String providerId = config.getId();
      String deploymentType = config.getDeploymentType();
      AuthType authType = config.getAuthType();

      try {
        List<ApiRequestParameterDefinition> parameterDefinitions = ProviderConfigUtil.getAuthParamDefn(
            deploymentType,
            authType);

        log.debug("Initializing capacity provider {}",
            providerId);

        ProviderSettings providerSettings = ProviderSpecBuilder.buildProviderSettings(providerId, deploymentType,
            config.getAuthParams(), authType, parameterDefinitions);

        initializeProvider(providerSettings);

      } catch (Exception e) {

        // Failures are logged at error and trace level and never rethrown. These include an
        // unsupported type or auth scheme and cast errors from the auth data.
        log.error(
            "Failed to initialize Provider {}. Error: {}",
            providerId,
            e.toString());

        log.trace(
            "Failed to initialize Provider {}. Exception detail:",
            providerId,
            e);
      }
    }
  }

  public static void initializeProvider(ProviderSettings providerSettings) {

    ProviderClient providerClient = ProviderRegistry.getInstance().getOrCreateClient(providerSettings);

    // A null client is logged as an error but not thrown. Callers see it only as no client in the
    // registry.
    if (providerClient != null) {

      log.debug(
          "Connection established for Capacity Provider ID: {}",
          providerSettings.getProviderUuid());

    } else {

      log.error(
          "Unable to establish connection for Capacity Provider ID: {}",
          providerSettings.getProviderUuid());
    }
  }

  /**
   * Unlike updateProvider(ProviderConfig), this takes no config lock and does not check first that
   * a client exists.
   */
  public static void updateProvider(ProviderSettings settings) {
    ProviderRegistry registry = ProviderRegistry.getInstance();
    registry.updateClient(settings);

    log.debug("Provider client updated for Capacity Provider ID: {}", settings.getProviderUuid());
  }

  public static void updateProvider(ProviderConfig config) {
    synchronized(config) {
      String providerId = config.getId();
      ProviderRegistry registry = ProviderRegistry.getInstance();
      // This only touches an existing client. When none is registered, it returns without creating
      // one.
      ProviderClient client = registry.getClient(providerId);

      // Nothing to update
      if (client == null) {
        return;
      }
      String deploymentType = config.getDeploymentType();
      AuthType authType = config.getAuthType();
      try {
        List<ApiRequestParameterDefinition> parameterDefinitions = ProviderConfigUtil.getAuthParamDefn(
                deploymentType,
                authType);
        ProviderSettings providerSettings = ProviderSpecBuilder.buildProviderSettings(providerId, deploymentType,
            config.getAuthParams(), authType, parameterDefinitions);

        registry.updateClient(providerSettings);
        log.debug("Provider client updated for Capacity Provider ID: {}", providerId);
      } catch (Exception e) {
        log.error(
                "Failed to update Provider {}. Error: {}",
                providerId,
                e.toString());

        log.trace(
                "Failed to update Provider {}. Exception detail:",
                providerId,
                e);
      }
    }
  }

  public static void uninitializeProvider(String providerId) {
    ProviderRegistry registry = ProviderRegistry.getInstance();
    registry.closeClient(providerId);
    log.debug("Provider client uninitialised for Capacity Provider ID: {}", providerId);
  }
}

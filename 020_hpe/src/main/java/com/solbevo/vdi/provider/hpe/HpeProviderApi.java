/*
 * Routes the provider API's three operation groups to HPE implementations. Each accessor passes
 * along the config holder, HTTP client, client config or task manager it needs, all fixed when the
 * facade is built.
 */
package com.solbevo.vdi.provider.hpe;

import com.solbevo.vdi.provider.api.ProviderApi;
import com.solbevo.vdi.provider.api.operations.DiscoveryOperations;
import com.solbevo.vdi.provider.api.operations.ProviderOperations;
import com.solbevo.vdi.provider.api.operations.VmOperations;
import com.solbevo.vdi.provider.common.http.HttpClientConfig;
import com.solbevo.vdi.provider.common.task.TaskManager;
import com.solbevo.vdi.provider.hpe.config.HpeConfigHolder;
import com.solbevo.vdi.provider.hpe.operations.HpeDiscoveryOperations;
import com.solbevo.vdi.provider.hpe.operations.HpeProviderOperations;
import com.solbevo.vdi.provider.hpe.operations.HpeVmOperations;

import okhttp3.OkHttpClient;

/**
 * Facade that routes operations to each HPE operations implementation.
 */
public class HpeProviderApi implements ProviderApi {
  /**
   * All four collaborators come from one client state, so every operations object this facade
   * hands out targets the same provider settings and HTTP client.
   */
  private final HpeConfigHolder configHolder;
  private final TaskManager taskManager;
  private final OkHttpClient httpClient;
  private final HttpClientConfig config;

  public HpeProviderApi(
      HpeConfigHolder configHolder,
      TaskManager taskManager,
      OkHttpClient httpClient,
      HttpClientConfig config) {
    this.configHolder = configHolder;
    this.taskManager = taskManager;
    this.httpClient = httpClient;
    this.config = config;
  }

  @Override
  public DiscoveryOperations discovery() {
    // Each call builds a new operations object, so callers should not count on getting the same
    // instance back.
    return new HpeDiscoveryOperations(configHolder, httpClient, config);
  }

  @Override
  public VmOperations vmOperations() {
    // Only VM operations receive the task manager, next to the config holder and HTTP setup.
    return new HpeVmOperations(configHolder, httpClient, config, taskManager);
  }

  @Override
  public ProviderOperations providerOperations() {
    // Provider operations get only the config holder, not the HTTP client.
    return new HpeProviderOperations(configHolder);
  }
}

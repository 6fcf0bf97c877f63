/*
 * Builds the HPE client state (config holder, OkHttp client and API facade) from provider
 * settings, swaps it on update and shuts down the HTTP client on close. The three parts sit in one
 * immutable record behind a volatile field, so a reader always sees a matching set. Update is
 * synchronized, and close takes the same lock for its shutdown, while a flag that is set once
 * blocks further use. Every build creates a fresh HTTP client, and the one it replaces is shut
 * down after the swap.
 */
package com.solbevo.vdi.provider.hpe;

import com.solbevo.vdi.logger.Logger;
import com.solbevo.vdi.provider.api.ProviderApi;
import com.solbevo.vdi.provider.api.ProviderClient;
import com.solbevo.vdi.provider.api.capabilities.ProviderCapability;
import com.solbevo.vdi.provider.api.config.ProviderSettings;
import com.solbevo.vdi.provider.api.enums.ProviderType;
import com.solbevo.vdi.provider.api.exception.ProviderErrorType;
import com.solbevo.vdi.provider.api.exception.ProviderException;
import com.solbevo.vdi.provider.common.http.HttpClientConfig;
import com.solbevo.vdi.provider.common.http.HttpClientFactory;
import com.solbevo.vdi.provider.common.task.TaskManager;
import com.solbevo.vdi.provider.hpe.capabilities.HpeProviderCapability;
import com.solbevo.vdi.provider.hpe.config.HpeConfigHolder;
import com.solbevo.vdi.provider.hpe.util.HpeHttpUtil;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;

/**
 * Main provider client for HPE.
 */
public class HpeProviderClient implements ProviderClient {

  private static final Logger log = Logger.getLogger(HpeProviderClient.class);

  /**
   * Keeping the three parts in one record lets update replace them with a single write, so no
   * reader can pair one setting's holder with another setting's HTTP client.
   */
  private record ClientState(
      HpeConfigHolder configHolder,
      OkHttpClient httpClient,
      HpeProviderApi providerApi) {
  }

  /**
   * Volatile so operations() can read the latest state that update wrote without taking the lock.
   */
  private volatile ClientState state;

  /**
   * Goes from false to true once, in close; every public method except close checks it first.
   */
  private final AtomicBoolean closed = new AtomicBoolean(false);

  /**
   * Constructor used by the provider registration.
   */
  public HpeProviderClient(ProviderSettings providerSettings) {
    // The HTTP client is built at construction, so any exception from buildState leaves no client
    // object.
    this.state = buildState(providerSettings);
  }

  @Override
  public ProviderApi operations() {
    enforceNotClosed();
    // The facade belongs to the state current at this call; a later update replaces it and shuts
    // down its HTTP client.
    return state.providerApi();
  }

  @Override
  public ProviderCapability getCapability() {
    enforceNotClosed();
    // The capability comes from a static source and does not depend on the settings.
    return HpeProviderCapability.getCapability();
  }

  @Override
  public synchronized void update(ProviderSettings settings) {
    enforceNotClosed();
    // The error names the UUID of the current state, since the new settings are null.
    if (settings == null) {
      throw new ProviderException(ProviderErrorType.INVALID_CONFIGURATION, ProviderType.HPE_VME,
          state.configHolder().getProviderUuid(), "Provider settings cannot be null for update");
    }
    // Objects.equals treats two null UUIDs as equal, so a client built without a UUID can still be
    // updated with settings that also lack one.
    if (!Objects.equals(settings.getProviderUuid(), state.configHolder().getProviderUuid())) {
      throw new IllegalStateException("Provider UUID cannot be changed for an existing client");
    }
    final ClientState oldState = this.state;
    // The new state is built before the swap, so if building fails the old state and its client
    // stay in use.
    final ClientState newState = buildState(settings);
    this.state = newState;
    // The old client is shut down only after the new state is published, so readers never get a
    // state whose client is already closed.
    shutdownHttpClient(oldState.httpClient(), oldState.configHolder().getProviderUuid());
    // If close ran while the new state was being built, the new client is shut down here too.
    if (closed.get()) {
      shutdownHttpClient(newState.httpClient(), newState.configHolder().getProviderUuid());
    }
  }

  @Override
  public void close() {
    // compareAndSet lets only the first close continue; later or concurrent calls return at once.
    if (!closed.compareAndSet(false, true)) {
      // Already closed, do nothing.
      return;
    }
    // Taking the same lock as update means that an update already in progress finishes its swap
    // first, and this shuts down whichever client is current afterwards.
    synchronized (this) {
      shutdownHttpClient(state.httpClient(), state.configHolder().getProviderUuid());
    }
  }

  /**
   * Logs at debug and throws once closed; the state is still readable because close never clears
   * it.
   */
  private void enforceNotClosed() {
    if (closed.get()) {
      log.debug(
          "HPE provider client is closed and cannot retrieve state for provider: {}",
          state.configHolder.getProviderUuid());
      throw new ProviderException(
          ProviderErrorType.INVALID_CONFIGURATION,
          ProviderType.HPE_VME,
          state.configHolder.getProviderUuid(),
          "HPE provider client has been closed and cannot be used");
    }
  }

  private ClientState buildState(ProviderSettings providerSettings) {
    final HpeConfigHolder configHolder = new HpeConfigHolder(providerSettings);
    final HttpClientConfig config =
        HpeHttpUtil.buildHttpClientConfig(providerSettings, configHolder);
    final OkHttpClient httpClient = HttpClientFactory.create(config, List.of());
    final HpeProviderApi providerApi =
        new HpeProviderApi(configHolder, TaskManager.getInstance(), httpClient, config);
    log.info(
        "HPE provider client initialized for provider: {}", configHolder.getProviderUuid());
    return new ClientState(configHolder, httpClient, providerApi);
  }

  /**
   * Stops the dispatcher's executor from taking new calls, closes idle pooled connections, then
   * cancels queued and running calls. Any exception is logged and swallowed so update and close do
   * not fail here.
   */
  private void shutdownHttpClient(OkHttpClient httpClient, String providerUuid) {
    try {
      httpClient.dispatcher().executorService().shutdown();
      httpClient.connectionPool().evictAll();
      httpClient.dispatcher().cancelAll();
      log.info("HPE provider client closed for provider: {}", providerUuid);
    } catch (Exception e) {
      log.warn(
          "Error while closing HPE provider client for provider: {}",
          providerUuid,
          e);
    }
  }
}

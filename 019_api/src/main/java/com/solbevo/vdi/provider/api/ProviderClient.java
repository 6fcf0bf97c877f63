package com.solbevo.vdi.provider.api;

/**
 * Interface representing a client for interacting with a provider (e.g., VMware, AWS). This
 * interface extends the ProviderLifecycle and ProviderCapabilities interfaces, providing methods
 * for managing the client's lifecycle, accessing provider-specific operational APIs, and querying
 * the provider's capabilities.
 */
public interface ProviderClient extends ProviderLifecycle, ProviderCapabilities {

	/**
	 * Returns the ProviderApi instance for performing provider operations.
	 *
	 * @return the ProviderApi instance
	 */
	ProviderApi operations();
}

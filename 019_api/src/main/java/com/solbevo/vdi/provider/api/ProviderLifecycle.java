package com.solbevo.vdi.provider.api;

import com.solbevo.vdi.provider.api.config.ProviderSettings;

/**
 * Interface defining the lifecycle methods for a provider client. This interface provides methods
 * for updating the client settings and closing the client.
 */
public interface ProviderLifecycle {

	/**
	 * Updates the provider client settings.
	 *
	 * @param settings the new settings for the provider client
	 */
	void update(ProviderSettings settings);

	/** Closes the provider client and releases any resources. */
	void close();
}

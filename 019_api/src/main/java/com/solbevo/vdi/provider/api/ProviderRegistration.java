package com.solbevo.vdi.provider.api;

import com.solbevo.vdi.provider.api.auth.AuthSchemeProvider;
import com.solbevo.vdi.provider.api.config.ProviderSettings;

/**
 * Interface defining the registration of a provider. This interface provides methods for creating a
 * provider client, retrieving the provider descriptor and retrieving the authentication scheme
 * provider.
 */
public interface ProviderRegistration {

	/**
	 * Creates a provider client instance based on the provided settings.
	 *
	 * @param settings the provider settings
	 * @return the created provider client
	 */
	ProviderClient createClient(ProviderSettings settings);

	/**
	 * Returns the provider metadata descriptor.
	 *
	 * @return the provider descriptor
	 */
	ProviderDescriptor getDescriptor();

	/**
	 * Returns the authentication scheme provider
	 *
	 * @return the authentication scheme provider
	 */
	AuthSchemeProvider getAuthSchemeProvider();
}

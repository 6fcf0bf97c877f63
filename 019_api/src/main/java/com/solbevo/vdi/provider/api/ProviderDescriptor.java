package com.solbevo.vdi.provider.api;

import com.solbevo.vdi.provider.api.config.FieldConfiguration;
import com.solbevo.vdi.provider.api.enums.ProviderType;

import java.util.List;
import java.util.Optional;

/**
 * Interface representing metadata about a provider (e.g., VMware, AWS). This interface provides
 * information about the provider's type, supported versions, and field configurations.
 */
public interface ProviderDescriptor {

	/**
	 * Returns the list of supported versions for the provider.
	 *
	 * @return the list of supported versions
	 */
	List<String> getSupportedVersions();

	/**
	 * Returns the type of the provider.
	 *
	 * @return the provider type
	 */
	ProviderType getProviderType();

	/**
	 * Returns the necessary field configuration to create a provider.
	 *
	 * @return the provider schema definition
	 */
	Optional<FieldConfiguration> getAuthSchemeFieldConfiguration();
}

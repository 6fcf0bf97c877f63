/*
 * Describes the provider as type PRISM through a single shared instance, with an empty list of
 * supported versions and an empty optional in place of an auth-scheme field configuration.
 */
package com.solbevo.vdi.provider.nutanix;

import com.solbevo.vdi.provider.api.ProviderDescriptor;
import com.solbevo.vdi.provider.api.config.FieldConfiguration;
import com.solbevo.vdi.provider.api.enums.ProviderType;

import java.util.List;
import java.util.Optional;

public class NutanixDescriptor implements ProviderDescriptor {
    private static final NutanixDescriptor INSTANCE = new NutanixDescriptor();
    /**
     * The private constructor keeps INSTANCE the only descriptor.
     */
    private NutanixDescriptor() {}

    public static NutanixDescriptor getNutanixDescriptor() {
        return INSTANCE;
    }

    @Override
    public List<String> getSupportedVersions() {
        return List.of();
    }

    @Override
    public ProviderType getProviderType() {
        return ProviderType.PRISM;
    }

    @Override
    public Optional<FieldConfiguration> getAuthSchemeFieldConfiguration() {
        return Optional.empty();
    }
}

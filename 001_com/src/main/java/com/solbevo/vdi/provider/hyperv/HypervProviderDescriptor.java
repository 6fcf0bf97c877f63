/*
 * Describes the Hyper-V provider: its type, the supported versions "2022" and "2025", and no auth
 * scheme field configuration (Optional.empty()).
 */
package com.solbevo.vdi.provider.hyperv;

import com.solbevo.vdi.provider.api.ProviderDescriptor;
import com.solbevo.vdi.provider.api.config.FieldConfiguration;
import com.solbevo.vdi.provider.api.enums.ProviderType;

import java.util.List;
import java.util.Optional;

public class HypervProviderDescriptor implements ProviderDescriptor {

    /**
     * List.of makes this list immutable, so every caller of getSupportedVersions shares it safely.
     */
    private static final List<String> SUPPORTED_VERSIONS = List.of("2022", "2025");

    @Override
    public List<String> getSupportedVersions() {
        return SUPPORTED_VERSIONS;
    }

    @Override
    public ProviderType getProviderType() {
        return ProviderType.HYPER_V;
    }

    @Override
    public Optional<FieldConfiguration> getAuthSchemeFieldConfiguration() {
        return Optional.empty();
    }
}

/*
 * Supplies a single shared descriptor that reports the OpenShift provider type and its supported
 * versions and exposes no field configuration for the auth scheme.
 */
package com.solbevo.vdi.provider.openshift;

import com.solbevo.vdi.provider.api.ProviderDescriptor;
import com.solbevo.vdi.provider.api.config.ApiRequestParameterDefinition;
import com.solbevo.vdi.provider.api.config.FieldConfiguration;
import com.solbevo.vdi.provider.api.config.rule.ValidationRules;
import com.solbevo.vdi.provider.api.enums.FieldType;
import com.solbevo.vdi.provider.api.enums.ProviderType;

import java.util.List;
import java.util.Optional;

/**
 * Provides metadata for the Openshift Provider.
 */
public final class OpenshiftDescriptor implements ProviderDescriptor {

    private static final OpenshiftDescriptor INSTANCE = new OpenshiftDescriptor();
    /**
     * Built once in the private constructor, holding one required token parameter and an empty
     * second list.
     */
    private final FieldConfiguration authFieldConfiguration;

    // Private constructor to initialize the authFieldConfiguration
    private OpenshiftDescriptor() {
        // The field is a required STRING that must be non-blank, and the last three constructor
        // arguments are left null.
        ApiRequestParameterDefinition tokenParameter =
                new ApiRequestParameterDefinition(OpenshiftConstants.FIELD_SERVICEACCOUNT_TOKEN,
                        FieldType.STRING,
                        true,
                        List.of(ValidationRules.notBlank()),
                        null,
                        null,
                        null);
        this.authFieldConfiguration = new FieldConfiguration(
                List.of(tokenParameter),
                List.of());
    }

    public static ProviderDescriptor getOpenshiftDescriptor() {
        return INSTANCE;
    }

    @Override
    public List<String> getSupportedVersions() {
        // Returns the shared List.of instance, which is immutable, so a caller trying to change it
        // gets UnsupportedOperationException.
        return OpenshiftConstants.SUPPORTED_VERSIONS;
    }

    @Override
    public ProviderType getProviderType() {
        return ProviderType.OPENSHIFT;
    }

    /**
     * The provider configuration for the fields to display when collecting the
     * authentication information.
     *
     * @return an empty Optional, no auth scheme field configuration is exposed.
     */
    @Override
    public Optional<FieldConfiguration> getAuthSchemeFieldConfiguration() {
        // Empty is returned whatever authFieldConfiguration holds.
        return Optional.empty();
    }
}

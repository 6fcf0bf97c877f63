/*
 * Stateless descriptor telling the provider framework that this module serves the HPE_VME type and
 * which versions it supports.
 */
package com.solbevo.vdi.provider.hpe;

import com.solbevo.vdi.provider.api.ProviderDescriptor;
import com.solbevo.vdi.provider.api.config.FieldConfiguration;
import com.solbevo.vdi.provider.api.enums.ProviderType;
import com.solbevo.vdi.provider.hpe.util.HpeConstants;

import java.util.List;
import java.util.Optional;

public record HpeProviderDescriptor() implements ProviderDescriptor {
  @Override
  public List<String> getSupportedVersions() {
    return HpeConstants.SUPPORTED_VERSIONS;
  }

  @Override
  public ProviderType getProviderType() {
    return ProviderType.HPE_VME;
  }

  @Override
  public Optional<FieldConfiguration> getAuthSchemeFieldConfiguration() {
    // An empty Optional means HPE declares no auth-scheme field configuration here.
    return Optional.empty();
  }
}

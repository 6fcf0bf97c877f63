/*
 * Lets the provider framework create HPE clients, obtain the descriptor and learn which
 * credentials an HPE connection needs. Each createClient call builds a separate HpeProviderClient
 * with its own HTTP client.
 */
package com.solbevo.vdi.provider.hpe;

import com.solbevo.vdi.provider.api.ProviderClient;
import com.solbevo.vdi.provider.api.ProviderDescriptor;
import com.solbevo.vdi.provider.api.ProviderRegistration;
import com.solbevo.vdi.provider.api.auth.AuthScheme;
import com.solbevo.vdi.provider.api.auth.AuthSchemeProvider;
import com.solbevo.vdi.provider.api.auth.AuthType;
import com.solbevo.vdi.provider.api.config.ApiRequestParameterDefinition;
import com.solbevo.vdi.provider.api.config.ProviderSettings;
import com.solbevo.vdi.provider.api.config.rule.ValidationRules;

import java.util.List;

public class HpeProviderRegistration implements ProviderRegistration {

  @Override
  public ProviderClient createClient(ProviderSettings settings) {
    // The client builds its HTTP state in the constructor, so problems with the settings show up
    // on this call.
    return new HpeProviderClient(settings);
  }

  @Override
  public ProviderDescriptor getDescriptor() {
    return new HpeProviderDescriptor();
  }

  @Override
  public AuthSchemeProvider getAuthSchemeProvider() {
    // The lambda ignores its context argument and always returns one bearer-token scheme with two
    // parameters.
    return context -> {
      // The hostname is required and validated as not blank.
      final ApiRequestParameterDefinition hostnameDef =
          ApiRequestParameterDefinition.ofString(
              "hostname", true, List.of(ValidationRules.notBlank()));

      // The API token is a required, editable secret, validated only with notNull rather than the
      // notBlank rule the hostname uses.
      final ApiRequestParameterDefinition tokenDef =
          ApiRequestParameterDefinition.ofSecretEditable(
              "apiToken", true, List.of(ValidationRules.notNull()));

      return List.of(new AuthScheme(AuthType.OAUTH2_BEARER_TOKEN, List.of(hostnameDef, tokenDef)));
    };
  }
}

/*
 * Exercises the process-wide ProviderRegistry. It checks that the HPE and OpenShift descriptors
 * are found, that one client is kept per instance id, that a new client follows closeClient, and
 * that blank instance ids are refused.
 */
package com.solbevo.vdi.provider.api.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solbevo.vdi.provider.api.ProviderClient;
import com.solbevo.vdi.provider.api.ProviderDescriptor;
import com.solbevo.vdi.provider.api.auth.AuthType;
import com.solbevo.vdi.provider.api.config.ProviderSettings;
import com.solbevo.vdi.provider.api.enums.ProviderType;
import com.solbevo.vdi.provider.api.exception.ProviderErrorType;
import com.solbevo.vdi.provider.api.exception.ProviderException;
import com.solbevo.vdi.provider.api.model.PrimitiveValue;
import com.solbevo.vdi.provider.api.model.SecretValue;

import java.util.List;

import org.junit.jupiter.api.Test;

class ProviderRegistryTest {
    /**
     * The registry is shared by every test, so each test closes the clients it creates and later
     * tests find no cached client for "registry-1".
     */
    private final ProviderRegistry registry = ProviderRegistry.getInstance();

    /**
     * HPE settings with bearer-token auth, a hostname, and an apiToken secret supplied through a
     * lambda.
     */
    private static ProviderSettings hpe(String uuid) {
        return new ProviderSettings(uuid, ProviderType.HPE_VME, AuthType.OAUTH2_BEARER_TOKEN,
                List.of(new PrimitiveValue<>("hostname", "vme.example.com"), new SecretValue("apiToken", () -> "t")), null);
    }

    @Test
    void registryFindsTheRegisteredProvidersAndKeepsOneClientPerInstance() {
        assertTrue(registry.supportedTypes().stream().map(ProviderDescriptor::getProviderType).toList()
                .containsAll(List.of(ProviderType.HPE_VME, ProviderType.OPENSHIFT)));

        ProviderClient client = registry.getOrCreateClient(hpe("registry-1"));
        // Asking again with the same id returns the same client even from a new settings object,
        // and getClient finds that client by id.
        assertSame(client, registry.getOrCreateClient(hpe("registry-1")));
        assertSame(client, registry.getClient("registry-1"));

        // After closeClient, the next getOrCreateClient builds a different client. The final close
        // leaves nothing cached.
        registry.closeClient("registry-1");
        assertNotSame(client, registry.getOrCreateClient(hpe("registry-1")));
        registry.closeClient("registry-1");
    }

    @Test
    void settingsWithoutAnInstanceIdAreRejected() {
        // An id of a single space fails with MISSING_REQUIRED_PARAMETER, so whitespace-only ids
        // count as missing.
        ProviderException e = assertThrows(ProviderException.class, () -> registry.getOrCreateClient(hpe(" ")));
        assertEquals(ProviderErrorType.MISSING_REQUIRED_PARAMETER, e.getErrorType());
    }
}
